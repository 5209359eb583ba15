/*
 * Records schema version, verification time, APK file name and update details.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto

data class VerifiedUpdateSidecar(
    val schemaVersion: Int,
    val verifiedAtMs: Long,
    val apkFileName: String,
    val update: AppUpdateDto,
)
