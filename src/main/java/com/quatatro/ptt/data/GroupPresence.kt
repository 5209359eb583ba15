/*
 * Moshi-serializable snapshot of a group's online and total counts, with optional online ids.
 */
package com.quatatro.ptt.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupPresence(
    val groupId: String,
    val onlineCount: Int,
    val totalCount: Int,
    val updatedAt: Long,
    val onlineUserIds: Set<String>? = null
)
