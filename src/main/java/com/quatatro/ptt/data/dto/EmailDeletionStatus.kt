/*
 * Pairs a deletion request ID with its status, which is kept as free-form text.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailDeletionStatus(val requestId: String, val status: String)
