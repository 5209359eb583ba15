/*
 * Describes the APK passed to AppUpdateInstaller.resolve, along with its version code and SHA-256
 * string.
 */
package com.quatatro.ptt.data.update

import java.io.File

data class VerifiedApk(
    val file: File,
    val versionCode: Int,
    val sha256: String,
)
