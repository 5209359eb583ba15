/*
 * Email challenge reply with an id plus expiry and retry wait as integers.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailChallenge(
    val challengeId: String,
    val expiresIn: Int,
    val retryAfter: Int,
)
