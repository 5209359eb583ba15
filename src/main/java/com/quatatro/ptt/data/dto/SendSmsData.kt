/*
 * Holds the integer ttl from an SMS send reply and an optional message that defaults to null.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendSmsData(val ttl: Int, val message: String? = null)
