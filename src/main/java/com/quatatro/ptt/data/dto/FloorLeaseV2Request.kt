/*
 * Moshi request body that requires both a call id and a lease id.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FloorLeaseV2Request(
    val callId: String,
    val leaseId: String,
)
