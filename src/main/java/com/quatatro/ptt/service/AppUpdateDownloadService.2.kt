package com.quatatro.ptt.service

import com.quatatro.ptt.data.update.AppUpdateDownloadState

/**
 * Idle carries no update and Error may lack one, so both can yield null.
 */
fun AppUpdateDownloadState.updateVersionCodeOrNull(): Int? {
    return when (this) {
        AppUpdateDownloadState.Idle -> null
        is AppUpdateDownloadState.Downloading -> update.latestVersionCode
        is AppUpdateDownloadState.ReadyToInstall -> update.latestVersionCode
        is AppUpdateDownloadState.Error -> update?.latestVersionCode
    }
}
