/*
 * Holds the member list carried in GroupMembersEnvelope's data field.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupMembersData(
        val members: List<GroupMemberDto>,
)
