/*
 * Carries one recording's playback URL and its expiresAt value, which stays an unparsed string.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingPlaybackUrlData(
    val url: String,
    val expiresAt: String
)
