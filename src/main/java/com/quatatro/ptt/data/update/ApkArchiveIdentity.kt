/*
 * Holds an APK's package name, version code and the SHA-256 hashes of its signing certificates.
 */
package com.quatatro.ptt.data.update

internal data class ApkArchiveIdentity(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
)
