package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * 当前用户视角下的活跃通话与角色。
 */
@JsonClass(generateAdapter = true)
data class ActiveDirectCallDto(
    val call: DirectCallDto,
    val role: String,
)
