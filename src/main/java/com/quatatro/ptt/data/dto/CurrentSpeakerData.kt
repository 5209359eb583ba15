/*
 * Speaker id payload; it is nullable, so an absent or null JSON value still parses.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentSpeakerData(val speakerId: String?)
