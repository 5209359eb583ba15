/*
 * Wraps a voice readiness result together with an integer code, as read from JSON.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectCallVoiceReadinessEnvelope(
    val code: Int,
    val data: DirectCallVoiceReadinessDto,
)
