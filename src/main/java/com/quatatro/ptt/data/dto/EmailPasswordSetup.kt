/*
 * Holds a password-setup grant and its expiry, kept as a raw string.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailPasswordSetup(
    val grant: String,
    val expiresAt: String,
)
