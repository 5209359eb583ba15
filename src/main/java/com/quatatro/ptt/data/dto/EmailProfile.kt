/*
 * Moshi-parsed user profile whose nickname and platform id may be null, with defaults for fields
 * the JSON may omit.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailProfile(
    val userId: String,
    val nickname: String?,
    val platformId: String?,
    val vehicleNumber: String? = null,
    val role: String,
    val providers: List<String>,
    val emailMasked: String? = null,
    val passwordAvailable: Boolean = false,
    val loginName: String? = null,
) {
    /**
     * Maps to UserProfileDto, turning a null emailMasked into an empty string.
     */
    fun legacyDisplay() = UserProfileDto(userId, emailMasked.orEmpty(), nickname, platformId, vehicleNumber, role)
}
