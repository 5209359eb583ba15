/*
 * Login payload of a phone and a code, mapped by Moshi to JSON keys of the same names.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(val phone: String, val code: String)
