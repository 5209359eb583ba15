/*
 * JSON shape of one message; textContent, voiceRecordingId and durationMs default to null when
 * absent, while any other missing key fails Moshi decoding.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageDto(
    val id: String,
    val conversationId: String,
    val conversationType: String,
    val senderId: String,
    val messageType: String,
    val textContent: String? = null,
    val voiceRecordingId: String? = null,
    val durationMs: Int? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
)
