/*
 * Moshi request body naming a conversation type, with call and lease ids optional.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FloorAcquireV2Request(
    val conversationType: String,
    val callId: String? = null,
    val leaseId: String? = null,
)
