/*
 * JSON model of a direct call between caller and target users, with a state string and two
 * timestamps.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Every field is non-null, so Moshi rejects payloads missing one.
 */
@JsonClass(generateAdapter = true)
data class DirectCallDto(
    val callId: String,
    val conversationId: String,
    val sourceGroupId: String,
    val callerUserId: String,
    val targetUserId: String,
    val callerName: String,
    val targetName: String,
    val state: String,
    val createdAt: Long,
    val expiresAt: Long,
)
