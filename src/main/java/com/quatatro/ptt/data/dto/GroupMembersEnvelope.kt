package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** `{code, data: {members: [...]}}`. */
@JsonClass(generateAdapter = true)
data class GroupMembersEnvelope(
        val code: Int,
        val data: GroupMembersData,
)
