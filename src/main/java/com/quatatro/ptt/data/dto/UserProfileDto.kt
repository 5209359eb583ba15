/*
 * Maps a user profile: userId and phone are required, while the other four fields are nullable and
 * default to null.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserProfileDto(
    val userId: String,
    val phone: String,
    val nickname: String? = null,
    val platformId: String? = null,
    val vehicleNumber: String? = null,
    val role: String? = null,
)
