/*
 * Response envelope pairing a numeric code with an OwnerExitData payload, via Moshi codegen.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OwnerExitEnvelope(val code: Int, val data: OwnerExitData)
