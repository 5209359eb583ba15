/*
 * Recording JSON shape; endedAt, fileUrl and durationSeconds default to null when absent, and
 * every other key is required.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingDto(
    val id: String,
    val groupId: String,
    val startedBy: String,
    val startedAt: String,
    val endedAt: String? = null,
    val status: String,
    val fileUrl: String? = null,
    val durationSeconds: Int? = null,
)
