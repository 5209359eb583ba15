/*
 * Email delete request carrying a request id and proof; confirmed defaults to true.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailDeleteRequest(
    val requestId: String,
    val proof: String,
    val confirmed: Boolean = true,
)
