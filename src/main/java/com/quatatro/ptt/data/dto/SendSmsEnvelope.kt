/*
 * Wraps an SMS send response, and unlike RefreshEnvelope its data field is required.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendSmsEnvelope(val code: Int, val data: SendSmsData)
