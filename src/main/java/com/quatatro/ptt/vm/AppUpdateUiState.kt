package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.AppUpdateDto

/**
 * In-app state for the update subsystem.
 */
sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState
    data object Checking : AppUpdateUiState
    data class Available(
        val update: AppUpdateDto,
        /** True when the check was triggered manually. */
        val manual: Boolean,
    ) : AppUpdateUiState
    /**
     * Unlike Available, carries no manual flag, so it is shown the same however the check started.
     */
    data class Required(val update: AppUpdateDto) : AppUpdateUiState
    data class Result(val update: AppUpdateDto) : AppUpdateUiState
    data class Error(val message: String) : AppUpdateUiState
    data class Latest(val currentVersionCode: Int, val currentVersionName: String) : AppUpdateUiState
}
