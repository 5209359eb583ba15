/*
 * Response wrapper pairing an integer code with the public join result.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinPublicEnvelope(
    val code: Int,
    val data: JoinPublicData
)
