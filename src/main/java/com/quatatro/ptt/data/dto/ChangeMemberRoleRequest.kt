/*
 * Request body carrying a member's new role, serialized by Moshi.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChangeMemberRoleRequest(
    val role: String
)
