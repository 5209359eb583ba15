/*
 * Moshi's generated adapter maps one group's JSON object onto this class. A key missing from the
 * JSON takes the default declared here, so only the parameters without defaults have to be sent.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * The suppression only silences a lint rule about the long constructor and changes nothing at
 * runtime.
 */
@Suppress("LongParameterList")
@JsonClass(generateAdapter = true)
data class GroupDto(
    val id: String,
    val name: String,
    val isPublic: Boolean,
    val tenantId: String,
    val inviteCode: String? = null,
    val createdBy: String,
    val ownerId: String,
    val memberCount: Int,
    val createdAt: String,
    // Optional override; may be null.
    val transmitProtectionSeconds: Int? = null,
    val emergencyEnabled: Boolean = true,
    val emergencyMaxSeconds: Int = 60,
    val joinPolicy: String = "open",
    val directCallPolicy: String = "admins_only",
    val isOfficial: Boolean = false,
)
