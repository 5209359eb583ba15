/*
 * Request body naming the source group and target user of a direct call.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectCallRequest(
    val sourceGroupId: String,
    val targetUserId: String,
)
