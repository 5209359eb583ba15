/*
 * Token data from a login response; Moshi fails parsing if any of these keys is absent.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginData(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int
)
