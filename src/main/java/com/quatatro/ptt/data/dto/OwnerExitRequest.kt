/*
 * Request body whose optional transfer target user id defaults to null when omitted.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OwnerExitRequest(val transferToUserId: String? = null)
