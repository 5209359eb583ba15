/*
 * Extracts the update a download state refers to; Idle carries none and yields null, every other
 * state returns its own.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto

fun AppUpdateDownloadState.updateOrNull(): AppUpdateDto? =
    when (this) {
        AppUpdateDownloadState.Idle -> null
        is AppUpdateDownloadState.Downloading -> update
        is AppUpdateDownloadState.ReadyToInstall -> update
        is AppUpdateDownloadState.Error -> update
    }
