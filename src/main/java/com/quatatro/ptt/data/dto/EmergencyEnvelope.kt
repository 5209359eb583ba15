/*
 * Moshi-parsed response pairing a numeric code with its EmergencyData payload.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmergencyEnvelope(val code: Int, val data: EmergencyData)
