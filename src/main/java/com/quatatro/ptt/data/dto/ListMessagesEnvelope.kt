package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** The message array sits directly under `data`. */
@JsonClass(generateAdapter = true)
data class ListMessagesEnvelope(
    val code: Int,
    val data: List<MessageDto>
)
