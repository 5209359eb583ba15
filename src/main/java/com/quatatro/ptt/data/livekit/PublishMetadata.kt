/*
 * Publishes metadata JSON reliably as UTF-8; unlike the emergency publishers, getOrThrow passes a
 * failed publish on to the caller.
 */
package com.quatatro.ptt.data.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

internal suspend fun publishMetadataData(room: Room, json: String) {
    room.localParticipant.publishData(
        data = json.toByteArray(Charsets.UTF_8),
        reliability = DataPublishReliability.RELIABLE,
    ).getOrThrow()
}
