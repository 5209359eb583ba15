/*
 * Moshi-parsed response that pairs an integer code with the current speaker data.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentSpeakerEnvelope(val code: Int, val data: CurrentSpeakerData)
