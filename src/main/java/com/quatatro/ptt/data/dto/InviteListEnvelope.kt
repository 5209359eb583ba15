/*
 * Response wrapper pairing an integer code with the invite list payload.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteListEnvelope(val code: Int, val data: InviteListData)
