/*
 * Moshi-mapped pairing of one group with its list of members.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupDetailData(
    val group: GroupDto,
    val members: List<GroupMemberDto>,
)
