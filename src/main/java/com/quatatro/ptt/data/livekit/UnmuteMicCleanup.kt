/*
 * Rolls back a failed microphone unmute by trying to disable the mic, consuming the manager's
 * mute-disconnect ignore, deactivating the capture spectrum analyser, clearing the route lease
 * flag, recording a failed timing mark and logging the cause.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.diagnostics.PttTimingProbe
import io.livekit.android.room.participant.LocalParticipant

internal suspend fun unmuteMicCleanup(
    manager: PttLiveKitManager,
    cause: Throwable,
    participant: LocalParticipant,
): Int {
    runCatching { participant.setMicrophoneEnabled(false) }
        .onFailure { disableError ->
            // A failed cleanup means the microphone may remain enabled; log it.
            Log.w("PttLiveKitManager", "[unmuteMic] failed to disable microphone after publish verification failure", disableError)
        }
    manager.consumeMuteDisconnectIgnore()
    manager.captureSpectrumAnalyser.setActive(false)
    manager.localPttRouteLeaseActive = false
    PttTimingProbe.mark(
        "livekit_unmute_done",
        "ok" to false,
        "error" to cause.javaClass.simpleName,
    )
    // The returned Int is the result of Log.e, not a status.
    return Log.e("PttLiveKitManager", "[unmuteMic] failed", cause)
}
