/*
 * Voice readiness answer: a ready flag, a reason string and a retry delay in milliseconds.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectCallVoiceReadinessDto(
    val ready: Boolean,
    val reason: String,
    val retryAfterMs: Long,
)
