package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** 群成员备注请求参数。 */
@JsonClass(generateAdapter = true)
data class UpdateMemberRemarkRequest(
    val remark: String?,
)
