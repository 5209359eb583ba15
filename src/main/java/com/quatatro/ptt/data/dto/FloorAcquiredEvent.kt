/*
 * Moshi-mapped group, user, display name and acquisition time; all four are required, non-null
 * strings.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FloorAcquiredEvent(
    val groupId: String,
    val userId: String,
    val displayName: String,
    val acquiredAt: String,
)
