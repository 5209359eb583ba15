package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Envelope whose data holds just the call.
 */
@JsonClass(generateAdapter = true)
data class DirectCallActionEnvelope(val code: Int, val data: DirectCallActionData)
