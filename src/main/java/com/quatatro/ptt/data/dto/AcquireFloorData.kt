package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * 抢占 floor 返回的 data 区块。
 *
 * `ok = true`：拿到 floor，附带 [token] / [leaseId]。
 * `ok = false`：未拿到 floor，原因见 [reason]。
 */
@JsonClass(generateAdapter = true)
data class AcquireFloorData(
    val ok: Boolean,
    val token: String? = null,
    val reason: String? = null,
    val leaseId: String? = null,
)
