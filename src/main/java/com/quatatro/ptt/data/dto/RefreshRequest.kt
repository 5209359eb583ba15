/*
 * Request body that Moshi serializes to a JSON object with a single refreshToken field.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshRequest(val refreshToken: String)
