/*
 * Moshi request body whose location may be omitted, defaulting to null.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmergencyRequest(
    val location: EmergencyLocationDto? = null,
)
