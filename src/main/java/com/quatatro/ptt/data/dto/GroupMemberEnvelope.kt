package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** `{code, data: GroupMemberData}`. */
@JsonClass(generateAdapter = true)
data class GroupMemberEnvelope(
        val code: Int,
        val data: GroupMemberData,
)
