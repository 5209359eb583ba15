/*
 * Wraps a required ShareLinkData with a numeric code and a message.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShareLinkEnvelope(
    val code: Int,
    val message: String,
    val data: ShareLinkData,
)
