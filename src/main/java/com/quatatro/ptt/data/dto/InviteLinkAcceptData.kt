/*
 * Result of accepting an invite link, parsed from InviteLinkAcceptEnvelope's data.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/**
 * Only groupId is required; existed and pending default to false.
 */
@JsonClass(generateAdapter = true)
data class InviteLinkAcceptData(
        val groupId: String,
        val existed: Boolean = false,
        val pending: Boolean = false,
        val joinRequestId: String? = null,
)
