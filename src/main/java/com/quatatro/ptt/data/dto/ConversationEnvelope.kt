/*
 * Moshi-parsed response that pairs an integer code with conversation data.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConversationEnvelope(val code: Int, val data: ConversationData)
