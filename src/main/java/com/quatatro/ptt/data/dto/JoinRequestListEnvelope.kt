/*
 * Top-level join request list response: a numeric code, a message, and the request list.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinRequestListEnvelope(
    val code: Int,
    val message: String,
    val data: JoinRequestListData
)
