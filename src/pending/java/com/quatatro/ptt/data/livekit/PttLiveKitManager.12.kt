package com.quatatro.ptt.data.livekit

import android.content.Context
import android.util.Log
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import java.util.IdentityHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val url: String,
    private val roomMemoryJanitor: PttRoomMemoryJanitor,
) {
    companion object {
        private const val TAG = "PttLiveKitManager"

        /**
         * Set in init, so current() returns the most recently constructed manager, or null before
         * one exists.
         */
        @Volatile
        private var instance: PttLiveKitManager? = null

        fun current(): PttLiveKitManager? = instance

        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null
    }

    private var room: Room? = null
    private var activeRoomGeneration = 0L
    private var eventsCollectorJob: Job? = null

    private var lastConnectToken: String? = null
    private var roomEmptyJob: Job? = null

    private val roomGenerations = IdentityHashMap<Room, Long>()
    private val roomConnectionMutex = Mutex()

    /**
     * SupervisorJob keeps one failed child, such as the empty-room timer, from cancelling the
     * others; all run on Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        instance = this
    }

    enum class ConnState {
        IDLE,

        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED,

        FAILED,
    }

    private val _connectionState = MutableStateFlow(ConnState.IDLE)
    private val _remoteParticipantCount = MutableStateFlow(0)
    private val _lastDisconnectReason = MutableStateFlow<String?>(null)

    suspend fun connectAsListener(
        token: String,
        surfaceConnecting: Boolean,
        preserveActiveGroupId: Boolean,
    ) {
        // The whole connect runs under this mutex, so two calls never interleave their closing of
        // the old room with setup of the new one.
        roomConnectionMutex.withLock {
        lastConnectToken = token
        // The previous room is closed before a new one is created, so at most one room is active
        // at a time.
        closeRoom(preserveActiveGroupId)
        if (surfaceConnecting) {
            _connectionState.value = ConnState.CONNECTING
        }
        // Stays null until LiveKit.create returns, which tells the catch block whether there is a
        // room to tear down.
        var connectedRoom: Room? = null
        try {
            registerNetworkCallback()

            connectedRoom = LiveKit.create(
                appContext = context,
                options = RoomOptions(),
                overrides = buildOverrides(),
            )
            // Rooms are keyed by identity, not equals, so each Room instance keeps its own
            // generation number.
            val generation = nextRoomGeneration()
            roomGenerations[connectedRoom] = generation
            Log.d(
                TAG,
                "[AudioLifecycle] room_created generation=$generation roomId=${roomIdentity(
                    connectedRoom,
                )} audioHandlerId=${audioHandlerIdentity(connectedRoom)}",
            )
            // Events are observed before connect so that nothing emitted while connecting is
            // missed.
            observeEvents(connectedRoom, generation)

            connectedRoom.connect(
                url = url,
                token = token,
                options = ConnectOptions(
                ),
            )

            // The room becomes active only after connect returns; a failure before this point
            // leaves the previous state untouched.
            room = connectedRoom
            activeRoomGeneration = generation
            Log.d(
                TAG,
                "[AudioLifecycle] room_connected generation=$generation roomId=${roomIdentity(
                    connectedRoom,
                )} audioHandlerId=${audioHandlerIdentity(connectedRoom)}",
            )
            _connectionState.value = ConnState.CONNECTED
            startRttPoller(connectedRoom)
            _lastDisconnectReason.value = null
            clearNetworkRecovery(cancelRecoveryJob = false)
            updatePttReadyState()
            roomMemoryJanitor.start()
            startDataChannelKeepAlive()
            startRoomKeepAlive()
            _remoteParticipantCount.value = connectedRoom.remoteParticipants.size

            // The capture/publish default setters are applied reflectively so a missing SDK method only logs.
            runCatching {
                // Passes all five capture-option flags as false, which the log below reports as
                // NS, EC, AGC and HPF off.
                connectedRoom.localParticipant.javaClass
                    .getMethod(
                        "setAudioTrackCaptureDefaults",
                        Class.forName("io.livekit.android.room.track.LocalAudioTrackOptions"),
                    )
                    .invoke(
                        connectedRoom.localParticipant,
                        LocalAudioTrackOptions(false, false, false, false, false),
                    )
                Log.d(TAG, "[audio] AudioCaptureOptions applied: NS=false EC=false AGC=false HPF=false")
            }.onFailure { error ->
                Log.w(TAG, "[audio] setAudioTrackCaptureDefaults reflect failed: ${error.message}")
            }
            runCatching {
                connectedRoom.localParticipant.javaClass
                    .getMethod(
                        "setAudioTrackPublishDefaults",
                        Class.forName("io.livekit.android.room.participant.AudioTrackPublishDefaults"),
                    )
                    .invoke(
                        connectedRoom.localParticipant,
                        AudioTrackPublishDefaults(64000, true, false, false),
                    )
                Log.d(TAG, "[audio] AudioPublishOptions applied: bitrate=64k DTX=true RED=false (B-053)")
            }.onFailure { error ->
                Log.w(TAG, "[audio] setAudioTrackPublishDefaults reflect failed: ${error.message}")
            }

            // Any timer left from an earlier room is cancelled first, so only one auto-leave check
            // is ever pending.
            roomEmptyJob?.cancel()
            roomEmptyJob = scope.launch {
                // 15 × 60 × 1000 = 900,000 ms. The count is read once when the delay ends, so the
                // room is left only if it is empty at that moment.
                delay(15L * 60L * 1_000L)
                val remaining = _remoteParticipantCount.value
                if (remaining == 0) {
                    Log.i(TAG, "[room] empty — auto-leaving")
                    disconnect()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[connect] failed", e)
            stopRttPoller()
            if (connectedRoom != null) {
                // Removing the entry keeps the map from holding failed rooms; if no generation was
                // recorded, the logs show 0.
                val generation = roomGenerations.remove(connectedRoom)
                eventsCollectorJob?.cancel()
                eventsCollectorJob = null
                // True only when the failure happened after the room was made active, so only then
                // is the per-room state reset.
                if (room === connectedRoom) {
                    room = null
                    activeRoomGeneration = 0L
                    runCatching { roomMemoryJanitor.stop() }.onFailure { error ->
                        Log.w(TAG, "[AudioLifecycle] failed room memory cleanup failed: ${error.message}", error)
                    }
                    runCatching { stopDataChannelKeepAlive() }.onFailure { error ->
                        Log.w(TAG, "[AudioLifecycle] failed room data cleanup failed: ${error.message}", error)
                    }
                    runCatching { stopRoomKeepAlive() }.onFailure { error ->
                        Log.w(TAG, "[AudioLifecycle] failed room keepalive cleanup failed: ${error.message}", error)
                    }
                    runCatching { roomEmptyJob?.cancel() }.onFailure { error ->
                        Log.w(TAG, "[AudioLifecycle] failed room timer cleanup failed: ${error.message}", error)
                    }
                    roomEmptyJob = null
                    _remoteParticipantCount.value = 0
                    updatePttReadyState()
                }
                Log.w(
                    TAG,
                    "[AudioLifecycle] room_connect_failed generation=${generation ?: 0L} roomId=${roomIdentity(
                        connectedRoom,
                    )} audioHandlerId=${audioHandlerIdentity(connectedRoom)}",
                )
                // Disconnect and release are caught separately so that release still runs when
                // disconnect throws.
                runCatching { connectedRoom.disconnect() }.onFailure { error ->
                    Log.w(
                        TAG,
                        "[AudioLifecycle] failed_room_disconnect_failed generation=${generation ?: 0L} roomId=${roomIdentity(
                            connectedRoom,
                        )} error=${error.message}",
                        error,
                    )
                }
                runCatching { connectedRoom.release() }
                    .onSuccess {
                        Log.d(
                            TAG,
                            "[AudioLifecycle] failed_room_release_completed generation=${generation ?: 0L} roomId=${roomIdentity(
                                connectedRoom,
                            )} audioHandlerId=${audioHandlerIdentity(connectedRoom)}",
                        )
                    }
                    .onFailure { error ->
                        Log.e(
                            TAG,
                            "[AudioLifecycle] failed_room_release_failed generation=${generation ?: 0L} roomId=${roomIdentity(
                                connectedRoom,
                            )} error=${error.message}",
                            error,
                        )
                    }
            }
            unregisterNetworkCallback()
            val failureReason = connectionFailureReason(e)
            // When surfaceConnecting is false, the failure is reported as RECONNECTING rather than
            // FAILED.
            _connectionState.value = if (surfaceConnecting) ConnState.FAILED else ConnState.RECONNECTING
            updatePttReadyState()
            _lastDisconnectReason.value = failureReason
            // The exception is rethrown only after state and reason are updated, so callers that
            // catch it see the final state.
            throw e
        }
        }
    }
}
