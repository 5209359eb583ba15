package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * envelope 的 `data` 区块。`active` 为 null 表示用户当前无进行中的 call。
 */
@JsonClass(generateAdapter = true)
data class ActiveDirectCallData(
    val active: ActiveDirectCallDto?,
)
