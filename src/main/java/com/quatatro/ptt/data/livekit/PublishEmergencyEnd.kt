/*
 * Sends the emergency-end JSON as UTF-8 bytes over the reliable data channel, and logs success or
 * failure instead of rethrowing.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

internal suspend fun publishEmergencyEndData(room: Room, json: String, groupId: String?, userId: String?) {
    runCatching {
        val publish = room.localParticipant.publishData(
            data = json.toByteArray(Charsets.UTF_8),
            reliability = DataPublishReliability.RELIABLE,
        )
        // A returned failure is logged here and a thrown one by the outer runCatching, both with
        // the same message; success logs the group and user.
        publish.exceptionOrNull()?.let { error ->
            Log.w("PttLiveKitManager", "[EmergencyEndDataChannel] publish failed: ${error.message}")
        }
        if (publish.isSuccess) {
            Log.w("PttLiveKitManager", "[EmergencyEndDataChannel] published group=$groupId user=$userId")
        }
    }.exceptionOrNull()?.let { error ->
        Log.w("PttLiveKitManager", "[EmergencyEndDataChannel] publish failed: ${error.message}")
    }
}
