/*
 * Moshi-mapped coordinates; accuracy and capture time default to null when absent from JSON.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmergencyLocationDto(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val capturedAt: String? = null,
)
