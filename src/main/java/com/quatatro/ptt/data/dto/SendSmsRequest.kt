/*
 * Request body carrying only the phone number, serialized by Moshi as a single phone field.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendSmsRequest(val phone: String)
