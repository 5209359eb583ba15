/*
 * Wraps one member object under the key "member" for Moshi decoding.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupMemberData(
    val member: GroupMemberDto,
)
