/*
 * Moshi JSON body sending a challenge id, its code and a password.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailSetPassword(val challengeId: String, val code: String, val password: String)
