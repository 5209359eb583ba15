/*
 * Moshi-parsed response wrapping a numeric code around a GroupDetailData payload.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupDetailEnvelope(val code: Int, val data: GroupDetailData)
