package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Only joinRequestId may be missing. A missing groupId, shareRole or directJoin fails parsing.
 */
@JsonClass(generateAdapter = true)
data class JoinRequestResultData(
    val groupId: String,
    val shareRole: String,
    val directJoin: Boolean,
    /** May be absent, in which case it is null. */
    val joinRequestId: String? = null
)
