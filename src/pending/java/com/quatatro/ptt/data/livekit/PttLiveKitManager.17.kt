package com.quatatro.ptt.data.livekit

import io.livekit.android.room.Room
import javax.inject.Singleton

/**
 * Singleton scope means callers share one manager and its reassignable room.
 */
@Singleton
class PttLiveKitManager(
    /** Shared LiveKit Room. */
    var room: Room
) {
    /** Pairs a room with its generation and lifecycle epoch. */
    data class RoomProbeTarget(
        val room: Room,
        val generation: Long,
        val lifecycleEpoch: Long
    )
}
