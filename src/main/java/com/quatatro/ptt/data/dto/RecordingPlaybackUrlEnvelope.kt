/*
 * Wraps a playback URL response as a numeric code plus required RecordingPlaybackUrlData.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingPlaybackUrlEnvelope(val code: Int, val data: RecordingPlaybackUrlData)
