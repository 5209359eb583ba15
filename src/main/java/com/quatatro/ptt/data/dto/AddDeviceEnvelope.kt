package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * envelope：`{ "code": ..., "data": AddDeviceResponseData }`。
 */
@JsonClass(generateAdapter = true)
data class AddDeviceEnvelope(
    val code: Int,
    val data: AddDeviceResponseData,
)
