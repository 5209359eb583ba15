/*
 * Holds the join request entries found under a list response's data field; Moshi rejects a missing
 * requests key.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinRequestListData(
    val requests: List<JoinRequestItemDto>
)
