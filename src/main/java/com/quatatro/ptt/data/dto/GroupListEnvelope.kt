/*
 * Pairs a numeric code with the data object that holds the group list.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupListEnvelope(
    val code: Int,
    val data: GroupListData,
)
