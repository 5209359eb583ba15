package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * 设备注册响应的 data 区块。
 */
@JsonClass(generateAdapter = true)
data class AddDeviceResponseData(
    val deviceId: String,
    val pushProvider: String,
    val pushToken: String,
)
