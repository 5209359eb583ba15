package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** `{code, data: InviteLinkAcceptData}`. */
@JsonClass(generateAdapter = true)
data class InviteLinkAcceptEnvelope(
        val code: Int,
        val data: InviteLinkAcceptData,
)
