package com.quatatro.ptt.data.livekit

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

/**
 * Reliable data sends bound to the current room, with the manager's probe-target checks. The
 * manager holds one; nothing sends through it yet.
 */
internal class ReliableLiveKitDataTransport(
    private val resolveRoom: () -> Room?,
    private val captureProbeTarget: () -> PttLiveKitManager.RoomProbeTarget?,
    private val isCurrentProbeTarget: (PttLiveKitManager.RoomProbeTarget) -> Boolean,
    private val diagnosticRingBuffer: DiagnosticRingBuffer,
    private val scope: CoroutineScope,
)
