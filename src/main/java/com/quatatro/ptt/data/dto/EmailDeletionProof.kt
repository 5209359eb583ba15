/*
 * Holds a deletion request's proof and receipt token, each with its own expiry timestamp kept as a
 * raw string.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailDeletionProof(
    val requestId: String,
    val proof: String,
    val receiptToken: String,
    val proofExpiresAt: String,
    val receiptExpiresAt: String,
)
