package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * envelope：`{ code, data }`。
 */
@JsonClass(generateAdapter = true)
data class AcquireFloorEnvelope(
    val code: Int,
    val data: AcquireFloorData,
)
