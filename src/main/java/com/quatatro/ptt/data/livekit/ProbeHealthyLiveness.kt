/*
 * Runs a connected-room health probe only while the target is still current, and reports a stale
 * target as healthy; for example, reason "x" on attempt 2 becomes "x_attempt_2".
 */
package com.quatatro.ptt.data.livekit

import com.quatatro.ptt.data.livekit.PttLiveKitManager.RoomProbeTarget

internal suspend fun PttLiveKitManager.probeHealthyLiveness(
    probeTarget: RoomProbeTarget,
    reason: String,
    attempt: Int,
): Boolean {
    if (!isCurrentRoomProbeTarget(probeTarget)) return true

    return probeConnectedRoomHealth(
        target = probeTarget,
        reason = "${reason}_attempt_$attempt",
    )
}
