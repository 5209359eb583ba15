/*
 * Pairs a numeric response code with the required UserProfileData payload.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserProfileEnvelope(
    val code: Int,
    val data: UserProfileData,
)
