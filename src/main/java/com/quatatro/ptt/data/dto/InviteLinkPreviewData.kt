/*
 * Moshi-parsed group preview; no field is nullable or defaulted, so each must appear in the JSON.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteLinkPreviewData(
    val kind: String,
    val groupId: String,
    val name: String,
    val isPublic: Boolean,
    val memberCount: Int,
    val inviterName: String,
    val joinPolicy: String,
    val note: String
)
