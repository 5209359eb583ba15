/*
 * Moshi-parsed payload wrapping the list of invites under an invites key.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteListData(
    val invites: List<InviteDto>
)
