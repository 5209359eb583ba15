/*
 * Moshi-parsed conversation summary: type, optional target and last message, unread count, and
 * mute, pin and archive flags.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Only conversationId, type and tenantId lack defaults.
 */
@JsonClass(generateAdapter = true)
data class ConversationDto(
    val conversationId: String,
    val type: String,
    val targetId: String? = null,
    val lastMessageId: String? = null,
    val lastMessageAt: String? = null,
    val unreadCount: Int = 0,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val tenantId: String
)
