/*
 * Moshi session payload with both tokens, expiresIn and the user profile; passwordSetup becomes
 * null when absent.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val user: EmailProfile,
    val passwordSetup: EmailPasswordSetup? = null,
)
