/*
 * Top-level login response pairing a numeric code with the token data; unlike some envelopes it
 * has no message.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginEnvelope(val code: Int, val data: LoginData)
