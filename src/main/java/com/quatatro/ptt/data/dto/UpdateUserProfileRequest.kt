/*
 * Profile update body; nickname and vehicleNumber each default to null.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateUserProfileRequest(
    val nickname: String? = null,
    val vehicleNumber: String? = null,
)
