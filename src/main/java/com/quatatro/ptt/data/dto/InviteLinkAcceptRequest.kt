/*
 * Moshi-serialized request body pairing a kind string with a value string.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteLinkAcceptRequest(
    val kind: String,
    val value: String
)
