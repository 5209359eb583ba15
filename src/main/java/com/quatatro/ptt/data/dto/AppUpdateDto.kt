/*
 * Holds app update metadata: latest and minimum supported versions, download URLs, checksum, size
 * and release notes.
 */
package com.quatatro.ptt.data.dto

/**
 * An omitted required copies forceUpdate, and an omitted updateUrl copies apkUrl.
 */
data class AppUpdateDto(
    val platform: String,
    val distribution: String = "apk",
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val forceUpdate: Boolean,
    val hasUpdate: Boolean,
    val required: Boolean = forceUpdate,
    val apkUrl: String,
    val updateUrl: String = apkUrl,
    val storeUrl: String = "",
    val sha256: String,
    val sizeBytes: Long,
    val releaseNotes: List<String>
)
