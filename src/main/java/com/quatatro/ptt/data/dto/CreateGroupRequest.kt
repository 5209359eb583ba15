/*
 * Body for creating a group; omitted arguments give a non-public group with emergency enabled and
 * emergencyMaxSeconds of 60.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateGroupRequest(
    val name: String,
    val isPublic: Boolean = false,
    val transmitProtectionSeconds: Int? = null,
    val emergencyEnabled: Boolean = true,
    val emergencyMaxSeconds: Int = 60,
    val joinPolicy: String? = null
)
