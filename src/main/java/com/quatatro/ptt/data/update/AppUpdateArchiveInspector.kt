/*
 * Supplies identities for a candidate APK file and for the installed app.
 */
package com.quatatro.ptt.data.update

import java.io.File

internal interface AppUpdateArchiveInspector {
    fun candidateIdentity(apk: File): ApkArchiveIdentity?
    fun installedIdentity(): ApkArchiveIdentity
}
