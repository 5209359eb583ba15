/*
 * Sends a one-byte reliable data publish on a captured room and returns whether it succeeded, so
 * the caller can tell if the room still works after the app returns to the foreground.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.data.livekit.PttLiveKitManager.RoomProbeTarget

/**
 * 前台房间 ping probe：用于验证当前 room data channel 真的可写。
 *
 * app 回前台后用于判断当前 room 是否真的可继续使用。
 */
internal suspend fun PttLiveKitManager.foregroundRoomProbe(
    probeTarget: RoomProbeTarget,
    attempt: Int,
): Boolean {
    // A target that is no longer the current room returns true, so a replaced room never counts as
    // a failed probe.
    if (!isCurrentRoomProbeTarget(probeTarget)) return true
    val probeOk = publishReliableDataBounded(
        probeTarget.room,
        byteArrayOf(0x7f),
        "app_foreground_probe_attempt_$attempt",
    )
    if (!probeOk) {
        Log.w("PttLiveKitManager", "[ForegroundRoomProbe] attempt=$attempt failed")
    }
    return probeOk
}
