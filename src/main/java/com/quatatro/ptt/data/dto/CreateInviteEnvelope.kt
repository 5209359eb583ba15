/*
 * Moshi-parsed response that pairs an integer code with the created invite.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateInviteEnvelope(val code: Int, val data: InviteDto)
