/*
 * Holds a new access token and refresh token, plus an integer expiresIn value taken as it appears
 * in the JSON.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshData(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int
)
