/*
 * Response wrapper pairing an integer code with the join-by-code result.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinByCodeEnvelope(
    val code: Int,
    val data: JoinByCodeData
)
