/*
 * Pairs a challenge id with the code string submitted for that challenge.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailCode(
    val challengeId: String,
    val code: String,
)
