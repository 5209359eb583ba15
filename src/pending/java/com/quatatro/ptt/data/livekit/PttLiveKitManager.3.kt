package com.quatatro.ptt.data.livekit

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.TrackPublication
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import livekit.org.webrtc.EglBase

/**
 * Owns at most one LiveKit Room at a time in room. Connection, speaker, level and quality state is
 * published as read-only StateFlows.
 */
@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("livekitUrl") private val url: String,
    private val pttRepository: PttRepository
) {
    init {
        // Expose this singleton through [current].
        instance = this
    }

    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    companion object {
        private const val TAG = "PttLiveKitManager"

        private const val RTT_POLL_INTERVAL_MS = 5_000L
        private const val CONNECTED_ROOM_HEALTH_PROBE_INTERVAL_MS = 10_000L
        private const val CONNECTED_ROOM_HEALTH_PROBE_TIMEOUT_MS = 6_000L
        private const val CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD = 2
        private const val FOREGROUND_RECOVERY_REJOIN_SUPPRESSION_MS = 8_000L
        private const val RELIABLE_DATA_PUBLISH_TIMEOUT_MS = 3_000L
        private const val RELIABLE_PROBE_CONFIRMATION_DELAY_MS = 500L

        /** Window around an explicit user mute in which a disconnect is expected. */
        private const val MUTE_DISCONNECT_IGNORE_WINDOW_MS = 6_000L

        private const val MICROPHONE_PUBLICATION_CONVERGENCE_MS = 400L
        private const val MICROPHONE_PUBLICATION_POLL_MS = 20L
        private const val ROOM_WAKELOCK_TIMEOUT_MS = 45_000L
        private const val ROOM_KEEPALIVE_REASSERT_INTERVAL_MS = 15_000L
        private const val FG_TOGGLE_DEBOUNCE_MS = 1_500L
        /** Minimum interval between forced FGS re-asserts. */
        private const val FGS_FORCED_REASSERT_MIN_INTERVAL_MS = 60_000L

        private const val NETWORK_LOSS_DEBOUNCE_MS = 750L
        private const val NETWORK_RECOVERY_DELAY_MS = 2_000L
        private const val NETWORK_RECOVERY_RETRY_MS = 3_000L
        private const val NETWORK_RECOVERY_RETRY_MAX_MS = 15_000L
        private const val NETWORK_RECOVERY_RETRY_DELAY_CAP_ATTEMPTS = 6
        private const val NETWORK_RECOVERY_MAX_ATTEMPTS = 12

        /**
         * The whole-attempt bound adds 6 s to this, giving 18 s in all.
         */
        private const val NETWORK_RECOVERY_CONNECT_TIMEOUT_MS = 12_000L

        /** Upper bound for one whole recovery attempt, including the connect timeout. */
        private const val NETWORK_RECOVERY_ATTEMPT_TIMEOUT_MS =
            NETWORK_RECOVERY_CONNECT_TIMEOUT_MS + 6_000L

        private const val ROOM_RECONNECT_CLOSE_GRACE_MS = 800L

        /** Dwell before a connectivity loss is shown to the user. */
        private const val NETWORK_UNAVAILABLE_PROMPT_DELAY_MS = 5_000L

        private const val REMOTE_BUSY_AUDIO_LEVEL_THRESHOLD = 0.10f

        private const val EGL_CONTEXT_RECOVERY_RETRY_MS = 30_000L

        private const val DUPLICATE_IDENTITY_RECOVERY_DELAY_MS = 25_000L

        private const val NETWORK_RECOVERED_TONE_DEDUPE_MS = 5_000L
        private const val LONG_NETWORK_OUTAGE_FORCE_RECONNECT_MS = 60_000L

        private const val AUDIO_FOCUS_RECOVER_DEBOUNCE_MS = 800L

        /** Process-wide EGL context. */
        private var processEglBase: EglBase? = null
        private val processEglBaseLock = Any()

        /** Test hook replacing the factory of the process EGL context. */
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        /**
         * Volatile, so current() on another thread sees the latest assignment. If more than one
         * instance is ever built, the last one constructed wins.
         */
        @Volatile private var instance: PttLiveKitManager? = null
        fun current(): PttLiveKitManager? = instance
    }

    /**
     * With the SupervisorJob below, a coroutine that throws is logged here. Its sibling coroutines
     * and the scope itself are not cancelled.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, err ->
        Log.e(TAG, "[#41] uncaught coroutine exception", err)
    }
    /**
     * Main.immediate runs a launch from the main thread at once, without a dispatch. Every
     * coroutine in this scope runs on the main thread.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + coroutineExceptionHandler)

    private var room: Room? = null
    private var roomGenerationCounter = 0L
    /**
     * Generations issued by nextRoomGeneration start at 1, so the initial 0 never matches a real
     * room.
     */
    private var activeRoomGeneration = 0L
    private var activeRoomGroupId: String? = null
    /**
     * Keyed by reference identity, not by Room.equals or hashCode. Two distinct Room objects
     * always get separate entries.
     */
    private val roomGenerations = IdentityHashMap<Room, Long>()

    private val roomProbeLifecycleEpoch = AtomicLong(0L)
    /** Serialises room connection work. */
    private val roomConnectionMutex = Mutex()

    /**
     * Pre-increment, so the first value returned is 1, then 2, 3, and so on.
     */
    private fun nextRoomGeneration(): Long = ++roomGenerationCounter

    /**
     * The identity hash distinguishes instances but is not guaranteed unique. Two live rooms can
     * share a value.
     */
    private fun Room.roomIdentity(): Int = System.identityHashCode(this)

    /**
     * Returns -1 when reading audioHandler throws, rather than propagating the exception.
     */
    private fun Room.audioHandlerIdentity(): Int =
        runCatching { System.identityHashCode(audioHandler) }.getOrDefault(-1)

    /**
     * A loss only arms recovery through networkRecoveryArmed. The recovery hook runs once the 750
     * ms debounce settles.
     */
    private val networkLossDebouncer = NetworkLossDebouncer(
        scope = scope,
        debounceMs = NETWORK_LOSS_DEBOUNCE_MS,
        onLoss = { networkRecoveryArmed = true },
        onRecoveryReady = { recoverWholeRoomArmedByDebounce() }
    )
    private val foregroundProbeGeneration = AtomicLong(0L)
    private var fgsStarted = false
    private var lastFgToggleMs: Long = 0L

    private val _rawRemoteSpeaker = MutableStateFlow<String?>(null)
    /**
     * Eagerly starts collecting in scope at construction. The value is false until a raw speaker
     * is set, and true whenever one is non-null.
     */
    private val remotePttActive = _rawRemoteSpeaker.map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, false)

    private val _currentRemoteSpeaker = MutableStateFlow<String?>(null)
    val currentRemoteSpeaker: StateFlow<String?> = _currentRemoteSpeaker.asStateFlow()

    private val _currentRemoteLevel = MutableStateFlow(0f)
    /** Current audio level (0f..1f) of the active remote speaker. */
    val currentRemoteLevel: StateFlow<Float> = _currentRemoteLevel.asStateFlow()

    private val _remoteBusy = MutableStateFlow(false)
    val remoteBusy: StateFlow<Boolean> = _remoteBusy.asStateFlow()

    private val _currentLocalLevel = MutableStateFlow(0f)
    /** Current local microphone level. */
    val currentLocalLevel: StateFlow<Float> = _currentLocalLevel.asStateFlow()

    private val captureSpectrumAnalyser = SpectrumAnalyser("capture")
    private val renderSpectrumAnalyser = SpectrumAnalyser("render")
    /**
     * These lambdas read _connectionState, which is initialised further down. They must not be
     * invoked while this object is still being constructed. Levels at or below 0.001f count as
     * silent.
     */
    private val roomMemoryJanitor = PttRoomMemoryJanitor(
        scope = scope,
        isRoomIdle = {
            room != null && _connectionState.value == ConnState.CONNECTED
        },
        areSpectrumProducersInactive = {
            _currentLocalLevel.value <= 0.001f &&
                _currentRemoteLevel.value <= 0.001f &&
                _rawRemoteSpeaker.value == null &&
                !captureSpectrumAnalyser.isEnabled() &&
                !renderSpectrumAnalyser.isEnabled()
        },
        // Requests a GC while the connected room is idle.
        onCompact = {
            Log.d(TAG, "[memory] idle room heap compaction requested")
            Runtime.getRuntime().gc()
        }
    )

    private val _connectionState = MutableStateFlow(ConnState.IDLE)
    val connectionState: StateFlow<ConnState> = _connectionState.asStateFlow()

    private val _pttReadyForActiveRoom = MutableStateFlow(false)
    val pttReadyForActiveRoom: StateFlow<Boolean> = _pttReadyForActiveRoom.asStateFlow()

    /** Number of remote (non-local) participants currently in the room. */
    private val _remoteParticipantCount = MutableStateFlow(0)
    val remoteParticipantCount: StateFlow<Int> = _remoteParticipantCount.asStateFlow()

    // Previous speakers set for edge-triggered diff
    private val prevSpeakers: MutableSet<Participant> = mutableSetOf()

    private val _lastDisconnectReason = MutableStateFlow<String?>(null)
    val lastDisconnectReason: StateFlow<String?> = _lastDisconnectReason.asStateFlow()

    private val _connectionQuality = MutableStateFlow(ConnectionQuality.GOOD)
    val connectionQuality: StateFlow<ConnectionQuality> = _connectionQuality.asStateFlow()

    private val _currentRttMs = MutableStateFlow<Long?>(null)
    /** Latest RTT. Null means the room has not reported one yet. */
    val currentRttMs: StateFlow<Long?> = _currentRttMs.asStateFlow()
    private val rttPollGeneration = AtomicLong(0L)

    init {
        // Mirrors every raw speaker value into the public flow. On the main thread this collects
        // at once and copies the initial null.
        scope.launch {
            _rawRemoteSpeaker.collect { speaker -> _currentRemoteSpeaker.value = speaker }
        }
    }

    private val _remoteMetadata = MutableStateFlow<PttRemoteMetadata?>(null)
    val remoteMetadata: StateFlow<PttRemoteMetadata?> = _remoteMetadata.asStateFlow()

    private val _remoteEmergencyEvent = MutableStateFlow<PttEmergencyEvent?>(null)
    val remoteEmergencyEvent: StateFlow<PttEmergencyEvent?> = _remoteEmergencyEvent.asStateFlow()

    private val AUDIO_FOCUS_LOG_DEBOUNCE_MS = 200L
    private var lastAudioFocusLossMs: Long = 0L

    // Logs audio focus changes only, at most once per debounce window.
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastAudioFocusLossMs < AUDIO_FOCUS_LOG_DEBOUNCE_MS) return@OnAudioFocusChangeListener
        lastAudioFocusLossMs = now
        Log.d(TAG, "[audio-focus] passive monitor (200ms debounced): $focusChange")
    }

    private var eventsCollectorJob: Job? = null
    private var networkRecoveryJob: Job? = null
    private var networkUnavailableJob: Job? = null
    private var connectedRoomHealthProbeJob: Job? = null
    private var connectedRoomHealthProbeFailures: Int = 0
    private var lastConnectedRoomHealthProbeMs: Long = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lastHandledValidatedNetwork: Network? = null
    private var lastDefaultNetworkLostAtMs: Long = 0L
    private var lastNetworkRecoveredToneMs: Long = 0L
    private var networkRecoveryArmed = false
    private var networkRecoveryAttemptInFlight = false
    private var networkRecoveryReconnectInFlight = false
    private var networkUnavailablePrompted = false
    private var duplicateIdentityBackoffUntilMs: Long = 0L
    private var lastConnectToken: String? = null
    private var foregroundRecoveryTokenProvider: (suspend () -> String?)? = null
    /**
     * Volatile gives visibility only. An increment on this field is not atomic.
     */
    @Volatile private var pendingMuteDisconnectIgnores: Int = 0

    private var remoteAudioMuted: Boolean = false
    private var _lastMetadataPublishMs = 0L
    private var _metadataPublishJob: Job? = null
    private var _dataChannelKeepAliveJob: Job? = null

    @Volatile private var lastMuteDisconnectIgnoreArmMs = 0L

    private var roomWakeLock: PowerManager.WakeLock? = null
    private var roomKeepAliveReassertJob: Job? = null
    private var serviceRestoreJob: Job? = null
    private var roomWifiLock: WifiManager.WifiLock? = null
    private var roomKeepAliveStarted = false
    private var foregroundProbeJob: Job? = null
    private var rttPollerJob: Job? = null
    private var roomEmptyJob: Job? = null
    private var speakerClearJob: Job? = null
    private var speakerRouteRestoreJob: Job? = null
    private var lastRemoteLevelEmittedAtMs: Long? = null

    private var lastAppBackgroundedAtMs: Long = 0L

    internal var lastLiveKitReconnectEventMs: Long = 0L
    internal var forceReconnectOnRecovery = false
    @Volatile private var localPttRouteLeaseActive = false

    @Volatile private var audioRouteLeaseActive = false
    @Volatile private var audioRoutePreference = AudioRoutePreference.SPEAKER
    private val setSpeakerphoneOnRetryMs = 200L
    private var speakerphoneEnabled = false
    private var directCallVoiceIsolation = false
    private var drivingListenGuardEnabled = false

    @Volatile private var soundCallbackOwnerId: String? = null

    private var onSpeakerStarted: ((String) -> Unit)? = null
    private var onSpeakerEnded: ((String) -> Unit)? = null

    private var onConnected: (() -> Unit)? = null
    private var onDisconnected: (() -> Unit)? = null
    private var onReconnected: (() -> Unit)? = null
    private var onReconnecting: (() -> Unit)? = null
    private var onRoomEmpty: (() -> Unit)? = null

    private var onAcquireFailed: ((String) -> Unit)? = null

    private var onNetworkDegraded: ((ConnectionQuality) -> Unit)? = null

    private var onActiveSpeakersChanged: ((List<String>) -> Unit)? = null

    private var onTrackSubscribed: ((TrackPublication) -> Unit)? = null
    private var onTrackUnsubscribed: ((TrackPublication) -> Unit)? = null

    private var onEmergencyActivated: (() -> Unit)? = null
    private var onEmergencyEventReceived: ((PttEmergencyEvent) -> Unit)? = null
    private var onEmergencyEndReceived: ((PttEmergencyEndEvent) -> Unit)? = null

}
