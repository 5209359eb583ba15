package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * envelope：`{ "code": ..., "data": { "active": ActiveDirectCallDto? } }`。
 */
@JsonClass(generateAdapter = true)
data class ActiveDirectCallEnvelope(
    val code: Int,
    val data: ActiveDirectCallData,
)
