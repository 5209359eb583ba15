/*
 * Thin suspend wrappers over ApiService that list a group's recordings and fetch one recording's
 * playback URL data, unwrapping each response's data field and passing nullable ids straight
 * through.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.RecordingDto
import com.quatatro.ptt.data.dto.RecordingPlaybackUrlData
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RecordingRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun fetchRecordings(groupId: String?): List<RecordingDto> =
        api.listRecordings(groupId).data.recordings

    suspend fun fetchPlaybackUrl(recordingId: String?): RecordingPlaybackUrlData =
        api.getPlaybackUrl(recordingId).data
}
