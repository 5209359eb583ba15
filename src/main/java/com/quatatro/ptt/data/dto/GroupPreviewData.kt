/*
 * Group summary parsed from GroupPreviewEnvelope's data field.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Fields without defaults are required, so the generated Moshi adapter throws when one is missing.
 */
@JsonClass(generateAdapter = true)
data class GroupPreviewData(
    val id: String,
    val name: String,
    val isPublic: Boolean,
    val tenantId: String? = null,
    val inviteCode: String? = null,
    val createdBy: String? = null,
    val ownerId: String? = null,
    val memberCount: Int,
    val createdAt: String,
)
