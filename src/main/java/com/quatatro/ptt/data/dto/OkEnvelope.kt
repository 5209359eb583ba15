/*
 * Response envelope pairing a numeric code with an OkData payload, via Moshi codegen.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OkEnvelope(val code: Int, val data: OkData)
