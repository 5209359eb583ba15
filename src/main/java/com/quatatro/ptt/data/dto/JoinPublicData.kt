/*
 * Public join result; only groupId is required, and other fields default to null or false when
 * absent.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinPublicData(
    val groupId: String,
    val memberId: String? = null,
    val pending: Boolean = false,
    val joinRequestId: String? = null
)
