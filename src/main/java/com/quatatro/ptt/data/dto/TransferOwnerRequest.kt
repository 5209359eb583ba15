/*
 * Request body naming, by user ID, who the ownership goes to.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TransferOwnerRequest(
    val transferToUserId: String,
)
