/*
 * Holds the groups array, and Moshi decodes each element as a GroupDto.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupListData(
    val groups: List<GroupDto>,
)
