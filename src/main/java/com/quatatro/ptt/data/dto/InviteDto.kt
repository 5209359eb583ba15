/*
 * Parses one invite with its code, link and QR payload.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * An absent expiresAt or maxUses stays null, and an absent usedCount becomes 0.
 */
@JsonClass(generateAdapter = true)
data class InviteDto(
        val id: String,
        val code: String,
        val link: String,
        val qrPayload: String,
        val expiresAt: String? = null,
        val maxUses: Int? = null,
        val usedCount: Int = 0,
        val createdAt: String,
)
