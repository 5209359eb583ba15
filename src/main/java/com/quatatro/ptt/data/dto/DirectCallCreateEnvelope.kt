package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Envelope whose data holds the call and its conversation.
 */
@JsonClass(generateAdapter = true)
data class DirectCallCreateEnvelope(val code: Int, val data: DirectCallCreateData)
