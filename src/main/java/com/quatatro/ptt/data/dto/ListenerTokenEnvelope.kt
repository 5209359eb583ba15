/*
 * Top-level listener token response pairing a numeric code with the token data under data.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListenerTokenEnvelope(
    val code: Int,
    val data: ListenerTokenData
)
