/*
 * Top-level join request response pairing a numeric code and message with the join result.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinRequestResultEnvelope(
    val code: Int,
    val message: String,
    val data: JoinRequestResultData
)
