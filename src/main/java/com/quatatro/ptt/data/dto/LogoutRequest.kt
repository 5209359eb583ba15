/*
 * JSON request body carrying a single refresh token, via Moshi codegen.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogoutRequest(val refreshToken: String)
