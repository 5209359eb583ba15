/*
 * Models the next install step: an installer intent, an unknown-sources settings intent, or no
 * available action.
 */
package com.quatatro.ptt.data.update

import android.content.Intent

sealed interface AppUpdateInstallAction {
    data class OpenPackageInstaller(val intent: Intent) : AppUpdateInstallAction

    data class OpenUnknownSourcesSettings(val intent: Intent) : AppUpdateInstallAction

    data object Unavailable : AppUpdateInstallAction
}
