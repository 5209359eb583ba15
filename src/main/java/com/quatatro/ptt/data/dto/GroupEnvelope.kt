/*
 * Pairs a numeric code with one group in a single response body.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupEnvelope(
    val code: Int,
    val data: GroupDto,
)
