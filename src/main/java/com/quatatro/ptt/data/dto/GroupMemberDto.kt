package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * joinedVia, presence, currentSpeaker and remark may be absent; the other four fields are
 * required.
 */
@JsonClass(generateAdapter = true)
data class GroupMemberDto(
    val userId: String,
    val displayName: String,
    val role: String,
    val joinedAt: String,
    val joinedVia: String? = null,
    // Presence state, "offline" by default.
    val presence: String = "offline",
    val currentSpeaker: Boolean = false,
    // The member's remark name in this group; null when none is set.
    val remark: String? = null,
)
