/*
 * Holds the list of recordings found inside a RecordingListEnvelope, which Moshi parses with the
 * adapter it generates at compile time.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingListData(val recordings: List<RecordingDto>)
