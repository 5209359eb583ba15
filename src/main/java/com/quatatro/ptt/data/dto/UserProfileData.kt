/*
 * Holds the one required profile object inside a profile response.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserProfileData(
    val profile: UserProfileDto,
)
