/*
 * Collects one room's event flow and routes each event into the manager's state flows and
 * callbacks. Every event first passes a staleness check against the per-room generation map and
 * the current room, so events from a replaced connection change nothing. Connection-loss events
 * either end in DISCONNECTED or FAILED, or arm a silent recovery through networkRecoveryArmed and
 * forceReconnectOnRecovery. Later Reconnecting and Reconnected events read those flags to decide
 * whether to trust LiveKit's own reconnect.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.data.livekit.PttLiveKitManager.ConnState
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.RemoteAudioTrack

/**
 * 监听 LiveKit Room 事件流并处理 connection/reconnect/participant 变化。
 *
 * 这里负责把 RoomEvent flow 转成 PttLiveKitManager 的事件入口。
 */
internal suspend fun PttLiveKitManager.observeRoomEvents(room: Room, generation: Long) {
    room.events.collect { event ->
        val currentRoom = this.room
        val activeGeneration = roomGenerations[room]
        // An event is dropped in three cases: the room has no generation entry, its generation
        // differs from the one this collector was started with, or a different room is now
        // current. A null current room still lets events through.
        if (activeGeneration == null || activeGeneration != generation ||
            (currentRoom != null && currentRoom !== room)) {
            Log.d("PttLiveKitManager", "[AudioLifecycle] stale_event generation=$generation roomId=${roomIdentity(room)} event=${event::class.simpleName}")
            return@collect
        }
        when (event) {
            is RoomEvent.DataReceived -> {
                // A non-null sender means the data came from a remote participant;
                // observedRemoteParticipantCountFromData combines that with the SDK's remote list
                // size.
                val observedRemoteParticipant = event.participant != null
                val countAfterData = observedRemoteParticipantCountFromData(
                    room.remoteParticipants.size,
                    observedRemoteParticipant,
                )
                if (countAfterData != _remoteParticipantCount.value) {
                    _remoteParticipantCount.value = countAfterData
                }
                handleDataPayload(event.data, event.participant)
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                handleActiveSpeakersChanged(event.speakers, room.remoteParticipants.size)
            }
            is RoomEvent.Connected -> {
                // This is read before clearNetworkRecovery resets recovery, so the recovery case
                // is still known afterwards and can trigger the audio route restore.
                val wasRecoveringConnection = networkRecoveryArmed
                _connectionState.value = ConnState.CONNECTED
                startRttPoller(room)
                clearNetworkRecovery()
                if (wasRecoveringConnection) {
                    scheduleAudioRouteRestore("connected_recovery")
                }
                refreshRemoteParticipantCount("room_event_connected")
                onConnected?.invoke()
                // A completed connection cancels any pending empty-room job.
                roomEmptyJob?.cancel()
                roomEmptyJob = null
            }
            is RoomEvent.TrackSubscribed -> {
                if (event.track is AudioTrack) {
                    scheduleAudioRouteRestore("track_subscribed")
                    (event.track as? RemoteAudioTrack)?.let { track ->
                        if (remoteAudioMuted) {
                            track.setVolume(0.0)
                        }
                    }
                    onTrackSubscribed?.invoke(event.publication)
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                if (event.track is AudioTrack) {
                    clearRemoteSpeakingState(true)
                    onTrackUnsubscribed?.invoke(event.publications)
                }
            }
            is RoomEvent.Reconnecting -> {
                lastLiveKitReconnectEventMs = System.currentTimeMillis()
                // While a forced recovery is armed, LiveKit's own reconnect is not awaited.
                // Recovery is scheduled with no delay, and RECONNECTING is shown only when
                // shouldSurfaceNetworkRecovery agrees.
                if (forceReconnectOnRecovery) {
                    // During duplicate-identity backoff with a usable default network, the event
                    // is ignored and no immediate recovery is scheduled.
                    if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
                        Log.d("PttLiveKitManager", "[DuplicateIdentityBackoff] suppress reconnecting forced recovery")
                        return@collect
                    }
                    val shouldSurface = shouldSurfaceNetworkRecovery()
                    if (shouldSurface) {
                        _connectionQuality.value = ConnectionQuality.LOST
                        _connectionState.value = ConnState.RECONNECTING
                        onReconnecting?.invoke()
                    }
                    scheduleNetworkRecovery(0L)
                    Log.d("PttLiveKitManager", "[RoomEvent.Reconnecting] forceReconnectOnRecovery armed; surface=$shouldSurface")
                    return@collect
                }
                // The probe target is captured before probing, and a null capture ends handling of
                // this event.
                val firstProbeTarget = captureRoomProbeTarget() ?: return@collect
                // 最多探测 2 次、间隔 500ms，判断当前 room 是否仍然可用
                val probeHealthy = ReliableProbePolicy.succeedsWithin(2, 500L) { attempt ->
                    isReconnectingRoomHealthy(attempt, firstProbeTarget)
                }
                // Probing suspends, so the room may be replaced in the meantime, and a result from
                // a replaced room is discarded.
                if (!isCurrentRoomProbeTarget(firstProbeTarget)) {
                    Log.d("PttLiveKitManager", "[RoomEvent.Reconnecting] ignore stale probe from replaced room")
                    return@collect
                }
                // A healthy probe keeps the state CONNECTED and clears recovery. A failed one arms
                // forced recovery, so later Reconnecting and Reconnected events take their forced
                // branches.
                if (probeHealthy) {
                    Log.d("PttLiveKitManager", "[RoomEvent.Reconnecting] reliable room probe healthy; suppress transient reconnect tone")
                    _connectionState.value = ConnState.CONNECTED
                    _lastDisconnectReason.value = null
                    clearNetworkRecovery()
                } else {
                    Log.w("PttLiveKitManager", "[RoomEvent.Reconnecting] reliable room probe failed; forcing fresh room reconnect")
                    armForcedNetworkRecovery("room_event_reconnecting_probe_failed")
                }
            }
            is RoomEvent.Reconnected -> {
                lastLiveKitReconnectEventMs = System.currentTimeMillis()
                // Reconnected is not trusted while forced recovery is armed: the state is set back
                // to RECONNECTING and recovery is scheduled at once.
                if (forceReconnectOnRecovery) {
                    Log.d("PttLiveKitManager", "[RoomEvent.Reconnected] forceReconnectOnRecovery armed; not trusting LiveKit self-reconnect")
                    _connectionState.value = ConnState.RECONNECTING
                    scheduleNetworkRecovery(0L)
                    return@collect
                }
                _connectionState.value = ConnState.CONNECTED
                startRttPoller(room)
                clearNetworkRecovery()
                refreshRemoteParticipantCount("room_event_reconnected")
                scheduleAudioRouteRestore("reconnected")
                notifyReconnectedOnce("room_event_reconnected")
            }
            is RoomEvent.Disconnected -> {
                // When consumeMuteDisconnectIgnore returns true, only local capture and speaking
                // state are reset and the connection state is left unchanged. The render analyser
                // and remote level are not touched in this branch.
                if (consumeMuteDisconnectIgnore()) {
                    Log.d(
                        "PttLiveKitManager",
                        "[Disconnected] 拦截 mute 假断开: 保持 CONNECTED (WebRTC/data channel 仍活)",
                    )
                    clearRemoteSpeakingState(false)
                    captureSpectrumAnalyser.setActive(false)
                    _currentLocalLevel.value = 0f
                    _lastDisconnectReason.value = event.reason?.toString()
                    return@collect
                }
                stopRttPoller()
                _rawRemoteSpeaker.value = null
                captureSpectrumAnalyser.setActive(false)
                renderSpectrumAnalyser.setActive(false)
                _currentRemoteLevel.value = 0f
                _currentLocalLevel.value = 0f
                _lastDisconnectReason.value = event.reason?.toString()
                // A disconnect is final only when no recovery is armed, the default network is
                // available and there is no recovery token. For example, an unavailable network or
                // a held token takes the else branch and recovers silently.
                if (!networkRecoveryArmed &&
                    isDefaultNetworkAvailable() &&
                    !hasRecoveryToken()) {
                    clearNetworkRecovery(false)
                    _connectionQuality.value = ConnectionQuality.LOST
                    _currentRttMs.value = null
                    _connectionState.value = ConnState.DISCONNECTED
                    _remoteParticipantCount.value = 0
                    onDisconnected?.invoke()
                } else {
                    networkRecoveryArmed = true
                    forceReconnectOnRecovery = true
                    updatePttReadyState()
                    scheduleNetworkUnavailablePrompt()
                    // A positive delay for this reason both arms duplicate-identity backoff and
                    // postpones recovery by that amount. A zero delay recovers at once without
                    // backoff.
                    if (recoveryDelayForDisconnectReason(event.reason?.toString()) > 0L) {
                        armDuplicateIdentityBackoff()
                    }
                    scheduleNetworkRecovery(
                        recoveryDelayForDisconnectReason(event.reason?.toString()),
                    )
                    Log.w("PttLiveKitManager", "[Disconnected] recoverable disconnect; silent recovery armed reason=${event.reason}")
                }
            }
            is RoomEvent.ParticipantConnected -> {
                refreshRemoteParticipantCount("participant_connected")
            }
            is RoomEvent.ParticipantDisconnected -> {
                refreshRemoteParticipantCount("participant_disconnected")
                clearRemoteSpeakingState(true)
            }
            is RoomEvent.FailedToConnect -> {
                _connectionQuality.value = ConnectionQuality.LOST
                stopRttPoller()
                val message = event.error?.message
                // A connect failure leads to recovery only if its message is classed as
                // recoverable and a recovery token exists; otherwise the state becomes FAILED and
                // recovery is cleared.
                if (isRecoverableConnectFailure(message) && hasRecoveryToken()) {
                    networkRecoveryArmed = true
                    forceReconnectOnRecovery = true
                    _connectionState.value = ConnState.RECONNECTING
                    _lastDisconnectReason.value = message
                    scheduleNetworkRecovery(0L)
                    Log.w("PttLiveKitManager", "[FailedToConnect] recoverable failure; scheduling room recovery: $message")
                } else {
                    clearNetworkRecovery(false)
                    _connectionState.value = ConnState.FAILED
                    _lastDisconnectReason.value = message
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                // Only the local participant's quality is reflected, and quality changes for
                // remote participants are ignored.
                if (event.participant is LocalParticipant) {
                    _connectionQuality.value = event.quality
                }
            }
            else -> Unit
        }
    }
}
