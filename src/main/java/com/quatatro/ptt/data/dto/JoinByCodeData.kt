/*
 * Join-by-code result; only groupId is required, and absent fields fall back to false or null.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinByCodeData(
    val groupId: String,
    val existed: Boolean = false,
    val pending: Boolean = false,
    val joinRequestId: String? = null
)
