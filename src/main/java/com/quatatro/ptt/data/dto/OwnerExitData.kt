/*
 * Payload holding a mode string and an optional new owner id, null when absent.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OwnerExitData(val mode: String, val newOwnerId: String? = null)
