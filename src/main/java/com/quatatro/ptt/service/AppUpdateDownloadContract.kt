/*
 * Shared action and extra keys let the controller, the notification cancel button and the command
 * handler agree on each command.
 */
package com.quatatro.ptt.service

/**
 * Intent actions and extras exchanged with AppUpdateDownloadService.
 */
internal object AppUpdateDownloadContract {
    const val ACTION_START_UPDATE = "com.quatatro.ptt.action.START_APP_UPDATE"
    const val ACTION_CANCEL_UPDATE = "com.quatatro.ptt.action.CANCEL_APP_UPDATE"
    const val EXTRA_UPDATE_JSON = "app_update_json"
    const val EXTRA_UPDATE_VERSION_CODE = "app_update_version_code"
}
