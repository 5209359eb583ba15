package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor() {
    companion object {
        private const val TAG = "PttLiveKitManager"
        private const val EMERGENCY_DATA_CHANNEL_TAG = "[EmergencyDataChannel]"
        private const val DATA_CHANNEL_KEEP_ALIVE_INTERVAL_MS = 2_000L

        @Volatile
        private var instance: PttLiveKitManager? = null

        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        fun current(): PttLiveKitManager? = instance
    }

    /**
     * Each construction overwrites the instance, so current() returns the most recently created
     * manager, or null before any exists.
     */
    init { instance = this }

    private var room: Room? = null

    /**
     * SupervisorJob so one failing child coroutine does not cancel the scope or its other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    val captureSpectrumAnalyser = SpectrumAnalyser()
    
    val renderSpectrumAnalyser = SpectrumAnalyser()

    enum class ConnState {
        IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED
    }

    private val _remotePttActive = MutableStateFlow(false)
    private val _currentRemoteSpeaker = MutableStateFlow("")
    private val _currentRemoteLevel = MutableStateFlow(0f)
    private val _currentLocalLevel = MutableStateFlow(0f)

    val remotePttActive: StateFlow<Boolean> = _remotePttActive
    val currentRemoteSpeaker: StateFlow<String> = _currentRemoteSpeaker
    val currentRemoteLevel: StateFlow<Float> = _currentRemoteLevel

    /**
     * Same flow as remotePttActive, exposed under a second name.
     */
    val remoteBusy: StateFlow<Boolean> = _remotePttActive
    val currentLocalSpectrum: StateFlow<FloatArray> get() = captureSpectrumAnalyser.spectrum
    val currentRemoteSpectrum: StateFlow<FloatArray> get() = renderSpectrumAnalyser.spectrum
    val currentLocalMicLevel: StateFlow<Float> get() = captureSpectrumAnalyser.level
    
    val currentLocalVuLevel: StateFlow<Float> get() = captureSpectrumAnalyser.vuLevel
    val currentLocalLevel: StateFlow<Float> = _currentLocalLevel

    private val _connectionState = MutableStateFlow(ConnState.IDLE)
    val connectionState: StateFlow<ConnState> = _connectionState
    private val _pttReadyForActiveRoom = MutableStateFlow(false)
    val pttReadyForActiveRoom: StateFlow<Boolean> = _pttReadyForActiveRoom
    private val _remoteParticipantCount = MutableStateFlow(0)
    val remoteParticipantCount: StateFlow<Int> = _remoteParticipantCount.asStateFlow()
    private val _lastDisconnectReason = MutableStateFlow<String?>(null)
    val lastDisconnectReason: StateFlow<String?> = _lastDisconnectReason.asStateFlow()
    private val _connectionQuality = MutableStateFlow(ConnectionQuality.UNKNOWN)
    val connectionQuality: StateFlow<ConnectionQuality> = _connectionQuality.asStateFlow()
    /**
     * Starts at -1, a value no real round-trip time can take.
     */
    private val _currentRttMs = MutableStateFlow(-1L)
    val currentRttMs: StateFlow<Long> = _currentRttMs.asStateFlow()

    var onConnected: (() -> Unit)? = null
    var onActiveSpeakersChanged: ((List<String>) -> Unit)? = null
    var onAcquireFailed: ((String) -> Unit)? = null
    /**
     * Volatile so the owner check in detach sees the latest owner written from another thread.
     */
    @Volatile
    private var soundCallbackOwnerId: String? = null

    fun attachSoundCallbacks(
        ownerId: String,
        replayConnected: Boolean,
        onConnected: () -> Unit,
        onActiveSpeakersChanged: (List<String>) -> Unit,
        onAcquireFailed: (String) -> Unit,
        onEmergencyActivated: () -> Unit,
        onEmergencyEventReceived: ((PttEmergencyEvent) -> Unit)?,
        onEmergencyEndReceived: ((PttEmergencyEndEvent) -> Unit)?,
        onSpeakerStarted: ((String) -> Unit)?,
        onSpeakerEnded: ((String) -> Unit)?,
        onNetworkDegraded: ((ConnectionQuality) -> Unit)?,
        onReconnecting: (() -> Unit)?,
        onReconnected: (() -> Unit)?,
        onRoomEmpty: (() -> Unit)?,
        onDisconnected: (() -> Unit)?,
        onTrackSubscribed: ((TrackPublication) -> Unit)?,
        onTrackUnsubscribed: ((TrackPublication) -> Unit)?
    ) {
        // Record the owner so only this owner, or a caller passing no owner, can detach these
        // callbacks later.
        soundCallbackOwnerId = ownerId
        this.onConnected = onConnected
        this.onActiveSpeakersChanged = onActiveSpeakersChanged
        this.onAcquireFailed = onAcquireFailed
        this.onEmergencyActivated = onEmergencyActivated
        this.onEmergencyEventReceived = onEmergencyEventReceived
        this.onEmergencyEndReceived = onEmergencyEndReceived
        this.onSpeakerStarted = onSpeakerStarted
        this.onSpeakerEnded = onSpeakerEnded
        this.onNetworkDegraded = onNetworkDegraded
        this.onReconnecting = onReconnecting
        this.onReconnected = onReconnected
        this.onRoomEmpty = onRoomEmpty
        this.onDisconnected = onDisconnected
        this.onTrackSubscribed = onTrackSubscribed
        this.onTrackUnsubscribed = onTrackUnsubscribed
        // Let a late subscriber learn about an already established connection
        if (replayConnected && _connectionState.value == ConnState.CONNECTED) {
            onConnected()
        }
    }

    fun detachSoundCallbacks(ownerId: String? = null) {
        // A null owner detaches unconditionally. A mismatched owner is ignored, so a previous
        // holder cannot clear callbacks installed by a newer one.
        if (ownerId != null && ownerId != soundCallbackOwnerId) {
            return
        }
        soundCallbackOwnerId = null
        onConnected = null
        onActiveSpeakersChanged = null
        onAcquireFailed = null
        onEmergencyEventReceived = null
        onEmergencyEndReceived = null
        onEmergencyActivated = null
        onSpeakerStarted = null
        onSpeakerEnded = null
        onNetworkDegraded = null
        onReconnecting = null
        onReconnected = null
        onRoomEmpty = null
        onDisconnected = null
        onTrackSubscribed = null
        onTrackUnsubscribed = null
    }
    var onEmergencyActivated: (() -> Unit)? = null
    var onEmergencyEventReceived: ((PttEmergencyEvent) -> Unit)? = null
    var onEmergencyEndReceived: ((PttEmergencyEndEvent) -> Unit)? = null
    var onSpeakerStarted: ((String) -> Unit)? = null
    var onSpeakerEnded: ((String) -> Unit)? = null
    var onNetworkDegraded: ((ConnectionQuality) -> Unit)? = null
    var onReconnecting: (() -> Unit)? = null
    var onReconnected: (() -> Unit)? = null
    var onRoomEmpty: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onTrackSubscribed: ((TrackPublication) -> Unit)? = null
    var onTrackUnsubscribed: ((TrackPublication) -> Unit)? = null

    private val _remoteMetadata = MutableStateFlow(PttRemoteMetadata())
    val remoteMetadata: StateFlow<PttRemoteMetadata> = _remoteMetadata

    private val _remoteEmergencyEvent = MutableStateFlow<PttEmergencyEvent?>(null)
    val remoteEmergencyEvent: StateFlow<PttEmergencyEvent?> = _remoteEmergencyEvent

    /**
     * Keeps an emergency that belongs to the given group. Does nothing when no emergency is held.
     */
    fun clearRemoteEmergencyIfNotGroup(groupId: String) {
        val current = _remoteEmergencyEvent.value ?: return
        if (current.groupId != groupId) {
            _remoteEmergencyEvent.value = null
            Log.w(TAG, "$EMERGENCY_DATA_CHANNEL_TAG cleared stale remote emergency for group=${current.groupId}, current=$groupId")
        }
    }

    private fun clearRemoteEmergencyState(reason: String) {
        if (_remoteEmergencyEvent.value != null) {
            Log.w(TAG, "$EMERGENCY_DATA_CHANNEL_TAG cleared remote emergency state reason=$reason")
        }
        // Always cleared; the log line is written only when an emergency was actually held.
        _remoteEmergencyEvent.value = null
    }

    private var _dataChannelKeepAliveJob: Job? = null
    private var lastConnectedRoomHealthProbeMs = 0L

    // Periodically publishes a one-byte reliable packet and feeds the outcome into the room health probe
    private fun startDataChannelKeepAlive() {
        // Cancel any previous loop first so at most one keep-alive job runs at a time.
        stopDataChannelKeepAlive()
        // Reset the probe clock so the interval checks measure from this start, not from an
        // earlier connection.
        lastConnectedRoomHealthProbeMs = System.currentTimeMillis()
        _dataChannelKeepAliveJob = scope.launch {
            while (true) {
                // The delay comes first, so the first ping goes out 2 s after start. It is also
                // the point where cancellation stops the loop.
                delay(DATA_CHANNEL_KEEP_ALIVE_INTERVAL_MS)
                // With no room to probe this iteration is skipped, including the probe check
                // below, but the loop keeps running.
                val currentRoom = captureRoomProbeTarget(requireConnected = false) ?: continue
                try {
                    val sent = publishReliableDataBounded(currentRoom.room, byteArrayOf(0), "data_channel_keepalive")
                    // The room may be replaced while the publish is in flight, so the result
                    // counts only if the captured lifecycle token still matches the current room.
                    if (!isCurrentRoomProbeTarget(currentRoom, requireConnected = false)) {
                        Log.d(TAG, "[DataChannelKeepAlive] ignore stale result from replaced room")
                    } else if (sent) {
                        recordConnectedRoomHealthProbeSuccess("data_channel_keepalive_publish")
                        Log.v(TAG, "[DataChannelKeepAlive] ping sent")
                    } else {
                        recordConnectedRoomHealthProbeFailure("data_channel_keepalive_publish_failed")
                    }
                } catch (e: Throwable) {
                    // Rethrow cancellation so stopping the job ends the loop instead of being
                    // recorded as a health probe failure.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "[DataChannelKeepAlive] publish failed: ${e.message}")
                    if (isCurrentRoomProbeTarget(currentRoom, requireConnected = false)) {
                        recordConnectedRoomHealthProbeFailure("data_channel_keepalive_publish_failed")
                    } else {
                        Log.d(TAG, "[DataChannelKeepAlive] ignore stale exception from replaced room")
                    }
                }
                // Runs after every attempt, whether it succeeded, failed or was stale.
                maybeProbeConnectedRoomFromKeepAlive(System.currentTimeMillis())
            }
        }
        // The 2 s in this message mirrors DATA_CHANNEL_KEEP_ALIVE_INTERVAL_MS.
        Log.d(TAG, "[DataChannelKeepAlive] started (2s interval)")
    }

    /**
     * Pairs a room with its lifecycle token, so a later check can tell whether the room captured
     * before a suspend is still the current one.
     */
    private data class RoomProbeTarget(
        val room: Room,
        val lifecycleToken: Long
    )

}
