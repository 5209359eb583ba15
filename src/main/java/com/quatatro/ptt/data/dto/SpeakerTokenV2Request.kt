/*
 * Request body for a speaker token; callId is null unless one is given.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpeakerTokenV2Request(
    val callId: String? = null,
)
