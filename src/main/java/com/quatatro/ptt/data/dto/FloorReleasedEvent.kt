/*
 * Moshi-mapped group, user and release time, all required non-null strings.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FloorReleasedEvent(
    val groupId: String,
    val userId: String,
    val releasedAt: String,
)
