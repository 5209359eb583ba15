package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto

/** UI-facing download state. */
sealed interface AppUpdateDownloadState {
    /**
     * No release is being downloaded, is staged or has failed.
     */
    data object Idle : AppUpdateDownloadState

    /**
     * Pairs the release being fetched with its current phase and a Float progress value.
     */
    data class Downloading(
        val update: AppUpdateDto,
        val phase: AppUpdateDownloadPhase,
        val progress: Float,
    ) : AppUpdateDownloadState

    /** A release is staged and ready to install from the verified [apk]. */
    data class ReadyToInstall(
        val update: AppUpdateDto,
        val apk: VerifiedApk,
    ) : AppUpdateDownloadState

    /**
     * The update is nullable, so a failure can be reported even when no release is known.
     */
    data class Error(
        val update: AppUpdateDto?,
        val failure: AppUpdateFailure,
    ) : AppUpdateDownloadState
}
