package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** Call descriptor plus its conversation. */
@JsonClass(generateAdapter = true)
data class DirectCallCreateData(val call: DirectCallDto, val conversation: ConversationDto)
