package com.quatatro.ptt.data.livekit

import com.quatatro.ptt.data.livekit.PttLiveKitManager.RoomProbeTarget

internal suspend fun PttLiveKitManager.probeHealthyAfterNetworkAvailable(
    probeTarget: RoomProbeTarget,
    reason: String,
    attempt: Int,
): Boolean {
    // A stale probe target counts as healthy, so no probe is run for it.
    if (!isCurrentRoomProbeTarget(probeTarget)) return true

    // The attempt number is appended to the reason so each retry shows separately in probe logs.
    return probeConnectedRoomHealth(
        target = probeTarget,
        reason = "${reason}_attempt_$attempt",
    )
}
