/*
 * Wraps a token refresh reply, where message and data default to null when absent, so callers must
 * check both before use.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshEnvelope(
    val code: Int,
    val message: String? = null,
    val data: RefreshData? = null
)
