package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** `{code, data: GroupPreviewData}`. */
@JsonClass(generateAdapter = true)
data class GroupPreviewEnvelope(
    val code: Int,
    val data: GroupPreviewData,
)
