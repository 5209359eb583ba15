/*
 * Wraps one ConversationDto under a conversation key for Moshi parsing.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConversationData(
    val conversation: ConversationDto
)
