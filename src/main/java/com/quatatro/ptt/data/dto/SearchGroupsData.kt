/*
 * Holds the groups returned inside a SearchGroupsEnvelope, which may be an empty list.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearchGroupsData(
    val groups: List<GroupDto>
)
