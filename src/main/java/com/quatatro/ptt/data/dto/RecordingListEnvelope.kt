/*
 * Wraps a recording list response as a numeric code plus required data, so the generated adapter
 * fails if data is missing.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingListEnvelope(val code: Int, val data: RecordingListData)
