/*
 * JSON object holding a single token string, through a Moshi codegen adapter.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinRequestBody(val token: String)
