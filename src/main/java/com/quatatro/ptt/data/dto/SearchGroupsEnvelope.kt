/*
 * Wraps a group search response as a numeric code plus required SearchGroupsData.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearchGroupsEnvelope(val code: Int, val data: SearchGroupsData)
