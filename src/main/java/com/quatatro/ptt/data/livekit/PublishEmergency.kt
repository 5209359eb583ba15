/*
 * Sends emergency JSON as UTF-8 bytes over the room's reliable data channel and only logs the
 * outcome, so a publish failure is never rethrown to the caller.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

internal suspend fun publishEmergencyData(room: Room, json: String, groupId: String?, userId: String?, ttlMs: Int) {
    runCatching {
        val publish = room.localParticipant.publishData(
            data = json.toByteArray(Charsets.UTF_8),
            reliability = DataPublishReliability.RELIABLE,
        )
        // A failure returned in the Result is logged here, while an exception thrown by the call
        // itself is logged by the outer handler.
        publish.exceptionOrNull()?.let { error ->
            Log.w("PttLiveKitManager", "[EmergencyDataChannel] publish failed: ${error.message}")
        }
        if (publish.isSuccess) {
            Log.w("PttLiveKitManager", "[EmergencyDataChannel] published group=$groupId user=$userId ttl=$ttlMs")
        }
    }.exceptionOrNull()?.let { error ->
        Log.w("PttLiveKitManager", "[EmergencyDataChannel] publish failed: ${error.message}")
    }
}
