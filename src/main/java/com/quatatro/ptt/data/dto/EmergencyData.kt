/*
 * Moshi emergency payload for a group and user with a ttl; location becomes null when omitted.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmergencyData(val ok: Boolean, val groupId: String, val userId: String, val ttl: Int, val location: EmergencyLocationDto? = null)
