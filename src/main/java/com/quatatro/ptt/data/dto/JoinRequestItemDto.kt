package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** An entry of [JoinRequestListData.requests]; applicantDisplayName may be absent. */
@JsonClass(generateAdapter = true)
data class JoinRequestItemDto(
    val id: String,
    val applicantId: String,
    val applicantDisplayName: String? = null,
    val status: String,
    val createdAt: String,
    val expireAt: String
)
