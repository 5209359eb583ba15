/*
 * Wraps any typed payload with a numeric code and an optional message that defaults to null.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailEnvelope<T>(val code: Int, val data: T, val message: String? = null)
