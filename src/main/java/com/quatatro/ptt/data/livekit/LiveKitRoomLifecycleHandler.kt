/*
 * Holds the LiveKit manager's connection, participant-count, RTT and data-packet flows, together
 * with the room, recovery, reconnect and mute-disconnect callbacks its creator passes in. It adds
 * no state of its own. Binding a room writes one room_bound entry to the diagnostic ring buffer,
 * keyed by the room object's identity, and the caller registers the room's generation after that.
 */
package com.quatatro.ptt.data.livekit

import android.content.Context
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The manager's room state and recovery hooks, for a room bound through
 * [PttLiveKitManager]'s bindRoom. The room events themselves are handled by observeRoomEvents.
 */
internal class LiveKitRoomLifecycleHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val diagnosticRingBuffer: DiagnosticRingBuffer,
    private val connectionState: MutableStateFlow<PttLiveKitManager.ConnState>,
    private val remoteParticipantCount: MutableStateFlow<Int>,
    private val rttState: MutableStateFlow<Long?>,
    private val dataPacketEvents: MutableSharedFlow<DataPacketEvent>,
    private val resolveRoom: () -> Room?,
    private val clearRoomReference: () -> Unit,
    private val dropRoomGeneration: (Room) -> Unit,
    private val bumpLifecycleEpoch: () -> Unit,
    private val connectedRoomTarget: () -> PttLiveKitManager.RoomProbeTarget?,
    private val connectAllPunActive: () -> Boolean,
    private val stopRttPoller: () -> Unit,
    private val scheduleNetworkRecovery: (Long) -> Unit,
    private val probeConnectedRoomAfterNetworkAvailable: (String) -> Unit,
    private val refreshParticipantCount: (String) -> Unit,
    private val probeRoomHealthOutcome: suspend (String) -> PttLiveKitManager.RoomHealthProbeOutcome,
    private val forceReconnectOnRecovery: (String) -> Unit,
    private val networkRecoveryJobActive: () -> Boolean,
    private val setReconnectingForRecovery: () -> Unit,
    private val reconnectLoop: suspend (Long) -> Unit,
    private val consumeMuteDisconnectIgnore: () -> Boolean,
    private val muteDisconnectIgnoreTimeoutMillis: Long,
) {
    /** Records the binding; the caller then registers the room's generation. */
    fun bindRoom(
        newRoom: Room,
        voiceReceiverHandler: LiveKitVoiceReceiverHandler,
        rttPollerSetter: (Job?) -> Unit,
        probeConnectedRoomHealth: suspend (PttLiveKitManager.RoomProbeTarget, String) -> Boolean,
    ) {
        // System.identityHashCode tells Room instances apart in the timeline without keeping a
        // reference or relying on Room's equals or hashCode. Two rooms can still share a value, so
        // treat it as a hint, not a unique key.
        diagnosticRingBuffer.record("room_bound roomId=${System.identityHashCode(newRoom)}")
    }
}
