package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * 设备注册请求体。
 */
@JsonClass(generateAdapter = true)
data class AddDeviceRequestDto(
    val platform: String,
    val pushProvider: String,
    val pushToken: String? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
)
