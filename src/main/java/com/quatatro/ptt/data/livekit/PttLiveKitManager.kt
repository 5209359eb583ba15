package com.quatatro.ptt.data.livekit

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.data.location.EmergencyLocationSnapshot
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline
import com.quatatro.ptt.diagnostics.PttTimingProbe
import com.quatatro.ptt.service.PttService
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.lang.reflect.Proxy
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.EglBase

/**
 * PTT専用の LiveKit マネージャ。
 *
 * Owns at most one LiveKit Room at a time in room. Connection, speaker, level and quality state is
 * published as read-only StateFlows.
 */
@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    @Named("livekitUrl") private val url: String,
    internal val pttRepository: PttRepository
) {
    /**
     * The assignment runs during construction, so current() returns null until the manager is
     * first built, and a later construction, as in tests, replaces the reference.
     */
    init {
        // Expose this singleton through [current].
        instance = this
    }

    /**
     * connectAsListener moves CONNECTING to CONNECTED, or on failure to FAILED when surfaced and
     * RECONNECTING otherwise; recovery paths set RECONNECTING and disconnect returns to IDLE. No
     * method of this class assigns DISCONNECTED; it is only read when a validated network returns.
     */
    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    companion object {
        private const val TAG = "PttLiveKitManager"

        private const val RTT_POLL_INTERVAL_MS = 5_000L
        private const val CONNECTED_ROOM_HEALTH_PROBE_INTERVAL_MS = 10_000L
        private const val CONNECTED_ROOM_HEALTH_PROBE_TIMEOUT_MS = 6_000L
        /**
         * Consecutive failures, reset by any success, that make
         * recordConnectedRoomHealthProbeFailure force a room recovery; with 2, one failed
         * keep-alive publish followed by one failed liveness probe is enough.
         */
        private const val CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD = 2
        private const val FOREGROUND_RECOVERY_REJOIN_SUPPRESSION_MS = 8_000L
        /**
         * Bound on a single reliable publish in publishReliableDataBounded; a send still pending
         * after 3 s ends as false rather than as an error.
         */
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

        /**
         * Settle window handed to networkLossDebouncer: a loss only counts if the default network
         * is still unusable once it has passed.
         */
        private const val NETWORK_LOSS_DEBOUNCE_MS = 750L
        private const val NETWORK_RECOVERY_DELAY_MS = 2_000L
        /**
         * Base of the exponential retry delay in networkRecoveryRetryDelayMs: 3 s for the first
         * attempt, doubled per attempt.
         */
        private const val NETWORK_RECOVERY_RETRY_MS = 3_000L
        private const val NETWORK_RECOVERY_RETRY_MAX_MS = 15_000L
        private const val NETWORK_RECOVERY_RETRY_DELAY_CAP_ATTEMPTS = 6
        private const val NETWORK_RECOVERY_MAX_ATTEMPTS = 12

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
        /**
         * Guards processEglBase; cleanupForTest takes it too, so creating and releasing the shared
         * EGL context can't interleave.
         */
        private val processEglBaseLock = Any()

        /** Test hook replacing the factory of the process EGL context. */
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        /**
         * Volatile so a reader on another thread sees the constructed manager without extra
         * synchronisation.
         */
        @Volatile private var instance: PttLiveKitManager? = null
        fun current(): PttLiveKitManager? = instance
        private const val EMERGENCY_DATA_CHANNEL_TAG = "[EmergencyDataChannel]"
        /**
         * Wait before each keep-alive publish; with the 10 s minimum probe gap, about every fifth
         * tick also starts a liveness probe.
         */
        private const val DATA_CHANNEL_KEEP_ALIVE_INTERVAL_MS = 2_000L
        /**
         * Total wait in awaitLocalMicrophonePublishing: 400 / 20 gives 20 delayed polls plus one
         * final check.
         */
        private const val MIC_PUBLICATION_CONVERGENCE_TIMEOUT_MS = 400L
        private const val MIC_PUBLICATION_CONVERGENCE_POLL_MS = 20L
        /**
         * Minimum wall-clock gap between liveness probes started from the keep-alive loop.
         */
        private const val CONNECTED_ROOM_HEALTH_PROBE_MIN_INTERVAL_MS = 10_000L
        /**
         * Length of the window set by armDuplicateIdentityBackoff, and the delay
         * recoveryDelayForDisconnectReason returns for a duplicate identity.
         */
        private const val DUPLICATE_IDENTITY_BACKOFF_MS = 25_000L
        /**
         * Pending mute-disconnect ignores are all dropped once this long has passed since the last
         * arm; the same value is handed to the lifecycle handler.
         */
        private const val MUTE_DISCONNECT_IGNORE_TIMEOUT_MS = 6_000L
        /**
         * notifyReconnectedOnce swallows a second reconnected notification inside this window.
         */
        private const val NETWORK_RECOVERED_TONE_COOLDOWN_MS = 5_000L
        /**
         * Ceiling for networkRecoveryRetryDelayMs, reached from the third attempt on.
         */
        private const val NETWORK_RECOVERY_MAX_DELAY_MS = 15_000L
        /**
         * Passed as the second argument of ReliableProbePolicy.succeedsWithin when probing after a
         * network returns.
         */
        private const val NETWORK_AVAILABLE_PROBE_DELAY_MS = 500L
    }

    /**
     * Installed on the scope so an uncaught failure in a launched job is logged instead of
     * crashing; with the SupervisorJob, sibling jobs keep running.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, err ->
        Log.e(TAG, "uncaught coroutine exception", err)
    }
    /**
     * Main.immediate runs launched work at once when already on the main thread; most fields below
     * are plain vars without locks, read and written from jobs of this scope.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + coroutineExceptionHandler)

    /**
     * Assigned only after connect() returns and cleared by closeRoom or the lifecycle handler;
     * during a connect it is null because closeRoom ran first.
     */
    internal var room: Room? = null
    /**
     * Never reset, so every room created gets a distinct generation, even across disconnects.
     */
    private var roomGenerationCounter = 0L
    /**
     * Generation of the room in [room]; 0 while none, a value no created room has since the
     * counter's first value is 1.
     */
    private var activeRoomGeneration = 0L
    /**
     * Group the current or pending room belongs to; a non-blank value alone lets hasRecoveryToken
     * allow recovery, and closeRoom clears it unless asked to preserve it.
     */
    internal var activeRoomGroupId: String? = null
    /**
     * Compares rooms by reference rather than equals, matching the === checks used for rooms
     * elsewhere; entries go when a room is closed or its connect fails.
     */
    internal val roomGenerations = IdentityHashMap<Room, Long>()

    /**
     * Bumped by closeRoom and by the lifecycle handler; a RoomProbeTarget captured before a bump
     * stops matching even for the same room and generation.
     */
    private val roomProbeLifecycleEpoch = AtomicLong(0L)
    /** Serialises room connection work. */
    private val roomConnectionMutex = Mutex()

    /**
     * Pre-increment, so the first call returns 1.
     */
    private fun nextRoomGeneration(): Long = ++roomGenerationCounter

    /**
     * Only used in log lines to tell room instances apart.
     */
    internal fun roomIdentity(room: Room): Int = System.identityHashCode(room)

    /**
     * Logs -1 when reading the audio handler throws.
     */
    private fun audioHandlerIdentity(room: Room): Int =
        runCatching { System.identityHashCode(room.audioHandler) }.getOrDefault(-1)

    /**
     * A loss counts once the 750 ms debounce settles with the default network still unusable;
     * then the sustained-loss recovery runs.
     */
    private val networkLossDebouncer = NetworkLossDebouncer(
        scope = scope,
        windowMs = NETWORK_LOSS_DEBOUNCE_MS,
        isNetworkUsable = { checkDefaultNetworkAvailable() },
        onSustainedLoss = { onSustainedDefaultNetworkLoss() }
    )
    /**
     * Incremented for each foreground probe launch and by closeRoom, so a probe that finishes
     * after either drops its result.
     */
    private val foregroundProbeGeneration = AtomicLong(0L)
    /**
     * True once startForegroundService returned without throwing; only stopFgService clears it.
     */
    private var fgsStarted = false
    /**
     * Wall-clock time of the last service start request; refreshForegroundServiceNotification
     * skips refreshes within 60 s of it.
     */
    private var lastFgToggleMs: Long = 0L

    /**
     * Identity of the remote participant holding PTT, set by a ptt start payload and cleared by
     * end/cancel or clearRemoteSpeakingState; the visible speaker follows it through
     * SpeakerCollector.
     */
    internal val _rawRemoteSpeaker = MutableStateFlow<String?>(null)
    /**
     * Started eagerly, so its value tracks the raw speaker even with no collectors.
     */
    val remotePttActive = _rawRemoteSpeaker.map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Visible speaker; cleared 200 ms after the raw speaker goes null, or at once when
     * clearRemoteSpeakingState asks for an immediate clear.
     */
    private val _currentRemoteSpeaker = MutableStateFlow<String?>(null)
    val currentRemoteSpeaker: StateFlow<String?> = _currentRemoteSpeaker.asStateFlow()

    internal val _currentRemoteLevel = MutableStateFlow(0f)
    /** Current audio level (0f..1f) of the active remote speaker. */
    val currentRemoteLevel: StateFlow<Float> = _currentRemoteLevel.asStateFlow()

    /**
     * True while handleActiveSpeakersChanged finds a remote participant speaking or above 0.1
     * audio level.
     */
    private val _remoteBusy = MutableStateFlow(false)
    val remoteBusy: StateFlow<Boolean> = _remoteBusy.asStateFlow()

    internal val _currentLocalLevel = MutableStateFlow(0f)
    /** Current local microphone level. */
    val currentLocalLevel: StateFlow<Float> = _currentLocalLevel.asStateFlow()

    /**
     * Both analysers sit in LiveKit's audio pipeline through buildOverrides, as capture
     * post-processor and render pre-processor; setActive toggles them with the mic and with remote
     * speech.
     */
    internal val captureSpectrumAnalyser = SpectrumAnalyser("capture")
    internal val renderSpectrumAnalyser = SpectrumAnalyser("render")
    /**
     * The janitor gets two predicates, a room that exists and is CONNECTED, and every level at or
     * below 0.001 with no raw speaker and both analysers disabled; start, stop and nudgeSoon calls
     * elsewhere drive it.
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

    /**
     * Written here and also by the lifecycle handler, which receives this mutable flow directly.
     */
    internal val _connectionState = MutableStateFlow(ConnState.IDLE)
    val connectionState: StateFlow<ConnState> = _connectionState.asStateFlow()

    /**
     * Stored rather than computed on read, so updatePttReadyState must run after any change to
     * room, state, group or either recovery flag.
     */
    private val _pttReadyForActiveRoom = MutableStateFlow(false)
    val pttReadyForActiveRoom: StateFlow<Boolean> = _pttReadyForActiveRoom.asStateFlow()

    /** Number of remote (non-local) participants currently in the room. */
    internal val _remoteParticipantCount = MutableStateFlow(0)
    val remoteParticipantCount: StateFlow<Int> = _remoteParticipantCount.asStateFlow()

    // Previous speakers set for edge-triggered diff
    private val prevSpeakers: MutableSet<Participant> = mutableSetOf()

    /**
     * Reason of the last failure or forced recovery; a successful connect resets it to null.
     */
    internal val _lastDisconnectReason = MutableStateFlow<String?>(null)
    val lastDisconnectReason: StateFlow<String?> = _lastDisconnectReason.asStateFlow()

    /**
     * Forced to LOST whenever a recovery or network loss is surfaced to the user.
     */
    internal val _connectionQuality = MutableStateFlow(ConnectionQuality.GOOD)
    val connectionQuality: StateFlow<ConnectionQuality> = _connectionQuality.asStateFlow()

    internal val _currentRttMs = MutableStateFlow<Long?>(null)
    /** Latest RTT. Null means the room has not reported one yet. */
    val currentRttMs: StateFlow<Long?> = _currentRttMs.asStateFlow()
    /**
     * stopRttPoller bumps it, so a stats callback belonging to a poller started under an older
     * value is discarded.
     */
    private val rttPollGeneration = AtomicLong(0L)

    init {
        // Mirrors every raw speaker value into the public flow through SpeakerCollector: a speaker
        // shows at once, and a null clears it 200 ms later.
        scope.launch {
            // A StateFlow never completes, so this collection lasts until the scope is cancelled.
            _rawRemoteSpeaker.collect(SpeakerCollector(scope))
        }
    }

    /**
     * Latest metadata from any peer; each new metadata payload overwrites it regardless of sender.
     */
    private val _remoteMetadata = MutableStateFlow<PttRemoteMetadata?>(null)
    val remoteMetadata: StateFlow<PttRemoteMetadata?> = _remoteMetadata.asStateFlow()

    /**
     * Held until an emergency_end from the same group and user, a closeRoom, or
     * clearRemoteEmergencyIfNotGroup with a different group.
     */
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
    /**
     * Consecutive probe failures; reset to 0 by a success, by reaching the threshold and by
     * clearNetworkRecovery.
     */
    private var connectedRoomHealthProbeFailures: Int = 0
    /**
     * Wall-clock time of the last keep-alive-triggered probe; startDataChannelKeepAlive resets it
     * so the first periodic probe waits a full interval.
     */
    private var lastConnectedRoomHealthProbeMs: Long = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Validated default network already handled; further capability callbacks for it return early,
     * and its losing validation is treated as a loss.
     */
    private var lastHandledValidatedNetwork: Network? = null
    /**
     * Wall-clock time of the first loss in the current outage; 0 means no outage, and a validated
     * network resets it.
     */
    private var lastDefaultNetworkLostAtMs: Long = 0L
    private var lastNetworkRecoveredToneMs: Long = 0L
    /**
     * A recovery is pending; while set the room is not PTT-ready and
     * awaitLocalMicrophonePublishing aborts.
     */
    internal var networkRecoveryArmed = false
    /**
     * Read by scheduleNetworkRecovery: while this or the next flag is true, not even an immediate
     * request replaces the running job.
     */
    internal var networkRecoveryAttemptInFlight = false
    internal var networkRecoveryReconnectInFlight = false
    /**
     * True once the unavailable prompt surfaced RECONNECTING; it makes later forced recoveries
     * surface too, through shouldSurfaceNetworkRecovery.
     */
    internal var networkUnavailablePrompted = false
    /**
     * elapsedRealtime deadline; 0 means no backoff.
     */
    private var duplicateIdentityBackoffUntilMs: Long = 0L
    /**
     * Token of the latest connect attempt, replaced by any fresh recovery token; a non-null value
     * by itself allows recovery.
     */
    internal var lastConnectToken: String? = null
    /**
     * When set, its token is tried first in resolveRecoveryToken and is required by the liveness
     * probe.
     */
    private var foregroundRecoveryTokenProvider: (suspend () -> String?)? = null
    /**
     * Count of mic toggles whose resulting disconnect has not yet been consumed.
     */
    @Volatile private var pendingMuteDisconnectIgnores: Int = 0

    /**
     * Turned into a track volume by applyRemoteAudioVolume: 0.0 when true, 1.0 otherwise.
     */
    internal var remoteAudioMuted: Boolean = false
    /**
     * Wall-clock time of the last accepted publishMetadata call.
     */
    private var _lastMetadataPublishMs = 0L
    private var _metadataPublishJob: Job? = null
    private var _dataChannelKeepAliveJob: Job? = null

    /**
     * Time of the most recent arm; the whole pending count expires 6 s after it.
     */
    @Volatile private var lastMuteDisconnectIgnoreArmMs = 0L

    private var roomWakeLock: PowerManager.WakeLock? = null
    private var roomKeepAliveReassertJob: Job? = null
    private var serviceRestoreJob: Job? = null
    private var roomWifiLock: WifiManager.WifiLock? = null
    /**
     * Set by the first startRoomKeepAlive; later calls only re-assert the service and locks.
     */
    private var roomKeepAliveStarted = false
    private var foregroundProbeJob: Job? = null
    private var rttPollerJob: Job? = null
    internal var roomEmptyJob: Job? = null
    private var speakerClearJob: Job? = null
    private var speakerRouteRestoreJob: Job? = null
    /**
     * elapsedRealtime of the last emitted remote level; null before the first, and passed to
     * RemoteAudioLevelMonitor.shouldEmit.
     */
    private var lastRemoteLevelEmittedAtMs: Long? = null

    /**
     * Wall-clock time the app last went to background; 0 once a foreground has used it.
     */
    private var lastAppBackgroundedAtMs: Long = 0L

    /**
     * Wall-clock time of LiveKit's last own reconnect event; one less than 8 s old defers
     * foreground recovery.
     */
    internal var lastLiveKitReconnectEventMs: Long = 0L
    /**
     * Demands a fresh room rather than reusing the current one; it also lets
     * scheduleNetworkRecovery run during direct-call isolation.
     */
    internal var forceReconnectOnRecovery = false
    /**
     * True from a published mic until mute, switch to listener or disconnect; while set, the audio
     * route is held.
     */
    @Volatile internal var localPttRouteLeaseActive = false

    /**
     * True from applyPreferredAudioRoute until releaseCurrentAudioRoute; the route guard acts only
     * while it is set.
     */
    @Volatile private var audioRouteLeaseActive = false
    @Volatile private var audioRoutePreference = AudioRoutePreference.SPEAKER
    /**
     * Pause before the single retry in forceAndroidSpeakerphone.
     */
    private val setSpeakerphoneOnRetryMs = 200L
    /**
     * Records what this class last requested, not a value read back from AudioManager.
     */
    private var speakerphoneEnabled = false
    /**
     * While true, source-channel recovery, restores and health failures are suppressed.
     */
    private var directCallVoiceIsolation = false
    /**
     * Passed to PttService as an intent extra on each foreground start.
     */
    private var drivingListenGuardEnabled = false

    /**
     * Owner of the attached callbacks; a detach naming a different owner is ignored.
     */
    @Volatile private var soundCallbackOwnerId: String? = null

    private var onSpeakerStarted: ((String) -> Unit)? = null
    private var onSpeakerEnded: ((String) -> Unit)? = null

    internal var onConnected: (() -> Unit)? = null
    internal var onDisconnected: (() -> Unit)? = null
    private var onReconnected: (() -> Unit)? = null
    internal var onReconnecting: (() -> Unit)? = null
    private var onRoomEmpty: (() -> Unit)? = null

    private var onAcquireFailed: ((String) -> Unit)? = null

    private var onNetworkDegraded: ((ConnectionQuality) -> Unit)? = null

    private var onActiveSpeakersChanged: ((List<String>) -> Unit)? = null

    internal var onTrackSubscribed: ((TrackPublication) -> Unit)? = null
    internal var onTrackUnsubscribed: ((TrackPublication) -> Unit)? = null

    private var onEmergencyActivated: (() -> Unit)? = null
    private var onEmergencyEventReceived: ((PttEmergencyEvent) -> Unit)? = null
    private var onEmergencyEndReceived: ((PttEmergencyEndEvent) -> Unit)? = null

    inner class SpeakerCollector(private val scope: CoroutineScope) : FlowCollector<String?> {

        /**
         * Every value cancels a pending clear first, so a speaker arriving within 200 ms of a null
         * keeps the display: null at t=0 and bob at t=100 leaves bob shown without a blank frame.
         */
        override suspend fun emit(value: String?) {
            if (value != null) {
                speakerClearJob?.cancel()
                _currentRemoteSpeaker.value = value
            } else {
                speakerClearJob?.cancel()
                // 話者表示は 200ms 遅らせてクリアする
                speakerClearJob = scope.launch {
                    delay(200)
                    _currentRemoteSpeaker.value = null
                }
            }
        }
    }

    private suspend fun awaitDisconnected(disconnected: CompletableDeferred<Unit>) {
        disconnected.await()
    }

    private suspend fun collectDisconnected(room: Room, disconnected: CompletableDeferred<Unit>) {
        runCatching {
            room.events.events.collect { event ->
                if (event is RoomEvent.Disconnected && !disconnected.isCompleted) {
                    disconnected.complete(Unit)
                }
            }
        }
    }

    private suspend fun notifyIfRoomEmpty() {
        delay(30_000)
        val remoteParticipants = room?.remoteParticipants?.values.orEmpty()
        if (remoteParticipants.isEmpty()) {
            onRoomEmpty?.invoke()
        }
    }

    private fun checkDefaultNetworkAvailable(): Boolean = isDefaultNetworkAvailable()

    private fun onSustainedDefaultNetworkLoss() {
        handleSustainedDefaultNetworkLoss()
    }

    /**
     * A target that is no longer current yields true, so a reconnect attempt for a replaced room
     * is never reported as unhealthy.
     */
    internal suspend fun isReconnectingRoomHealthy(attempt: Int, target: RoomProbeTarget): Boolean {
        if (!isCurrentRoomProbeTarget(target)) return true
        return probeConnectedRoomHealth(target, "room_event_reconnecting_attempt_$attempt")
    }

    /**
     * Getters read the analysers' own flows each time they are accessed.
     */
    val currentLocalSpectrum: StateFlow<FloatArray> get() = captureSpectrumAnalyser.spectrum
    val currentRemoteSpectrum: StateFlow<FloatArray> get() = renderSpectrumAnalyser.spectrum
    val currentLocalMicLevel: StateFlow<Float> get() = captureSpectrumAnalyser.level

    val currentLocalVuLevel: StateFlow<Float> get() = captureSpectrumAnalyser.vuLevel

    /**
     * Replaces every callback at once; a later attach by another owner takes over, after which the
     * earlier owner's detach with its own id does nothing.
     */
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

    /**
     * Without an owner id the callbacks are cleared unconditionally.
     */
    fun detachSoundCallbacks(ownerId: String? = null) {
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

    /**
     * Keeps an emergency only for groupId: an event for g1 checked against g2 is cleared, against
     * g1 kept.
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
        _remoteEmergencyEvent.value = null
    }

    // Periodically publishes a one-byte reliable packet and feeds the outcome into the room health probe
    internal fun startDataChannelKeepAlive() {
        // Restarting cancels the previous loop and any running probe, so repeated calls from
        // foreground, background and heartbeat never stack loops.
        stopDataChannelKeepAlive()
        // Resets the probe clock, so the first periodic probe comes a full 10 s after a (re)start.
        lastConnectedRoomHealthProbeMs = System.currentTimeMillis()
        _dataChannelKeepAliveJob = scope.launch {
            while (true) {
                delay(DATA_CHANNEL_KEEP_ALIVE_INTERVAL_MS)
                // requireConnected=false keeps pinging while RECONNECTING; with no room or a
                // mismatched generation the tick is skipped.
                val currentRoom = captureRoomProbeTarget(requireConnected = false) ?: continue
                try {
                    val sent = publishReliableDataBounded(currentRoom.room, byteArrayOf(0), "data_channel_keepalive")
                    // Checked after the suspending publish, because the room may have been
                    // replaced while it ran.
                    if (!isCurrentRoomProbeTarget(currentRoom, requireConnected = false)) {
                        Log.d(TAG, "[DataChannelKeepAlive] ignore stale result from replaced room")
                    } else if (sent) {
                        recordConnectedRoomHealthProbeSuccess("data_channel_keepalive_publish")
                        Log.v(TAG, "[DataChannelKeepAlive] ping sent")
                    } else {
                        recordConnectedRoomHealthProbeFailure("data_channel_keepalive_publish_failed")
                    }
                } catch (e: Throwable) {
                    // Cancellation must propagate, or stopDataChannelKeepAlive could not end this
                    // loop.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "[DataChannelKeepAlive] publish failed: ${e.message}")
                    if (isCurrentRoomProbeTarget(currentRoom, requireConnected = false)) {
                        recordConnectedRoomHealthProbeFailure("data_channel_keepalive_publish_failed")
                    } else {
                        Log.d(TAG, "[DataChannelKeepAlive] ignore stale exception from replaced room")
                    }
                }
                // Runs after every tick, whether the publish succeeded, failed or threw.
                maybeProbeConnectedRoomFromKeepAlive(System.currentTimeMillis())
            }
        }
        Log.d(TAG, "[DataChannelKeepAlive] started (2s interval)")
    }

    /**
     * Stopping the keep-alive also cancels a running liveness probe.
     */
    private fun stopDataChannelKeepAlive() {
        _dataChannelKeepAliveJob?.cancel()
        _dataChannelKeepAliveJob = null
        connectedRoomHealthProbeJob?.cancel()
        connectedRoomHealthProbeJob = null
    }

    fun publishMetadata(speakerId: String, batteryLevel: Int, gpsLat: Double, gpsLng: Double) {
        val now = System.currentTimeMillis()
        // The slot is taken before the room check: calls at t=0 and t=600 ms publish at most once,
        // and even a call that returns for lack of a room consumes the slot.
        if (now - _lastMetadataPublishMs < 1000) return
        _lastMetadataPublishMs = now

        val r = room ?: return
        try {
            val json = """{"speakerId":"$speakerId","batteryLevel":$batteryLevel,"gpsLat":$gpsLat,"gpsLng":$gpsLng,"timestamp":${System.currentTimeMillis()}}"""
            // Sent asynchronously on the room captured above, so the try only covers building the
            // JSON and launching.
            scope.launch {
                publishMetadataData(r, json)
            }
            Log.d(TAG, "[MetadataPublisher] publish data=${json.length}B speakerId=$speakerId")
        } catch (t: Throwable) {
            Log.w(TAG, "[MetadataPublisher] publish failed: ${t.message.orEmpty()}")
        }
    }

    fun publishEmergency(
        groupId: String,
        userId: String,
        ttl: Int = 60,
        location: EmergencyLocationSnapshot? = null
    ) {
        val r = room ?: return
        // Yields {"type":"emergency","groupId":...,"userId":...,"ttl":60} without location, or
        // adds "location":{"latitude":...,"longitude":...,"capturedAt":"..."} with accuracyMeters
        // only when known.
        val json = buildString {
            append("""{"type":"emergency","groupId":"$groupId","userId":"$userId","ttl":$ttl""")
            if (location != null) {
                append(""","location":{""")
                append(""""latitude":${location.latitude},"longitude":${location.longitude}""")
                location.accuracyMeters?.let { append(""","accuracyMeters":$it""") }
                append(""","capturedAt":"${location.capturedAt}"""")
                append("}")
            }
            append("}")
        }
        scope.launch {
            publishEmergencyData(r, json, groupId, userId, ttl)
        }
    }

    fun publishEmergencyEnd(groupId: String, userId: String) {
        val r = room ?: return
        val json = """{"type":"emergency_end","groupId":"$groupId","userId":"$userId"}"""
        scope.launch {
            publishEmergencyEndData(r, json, groupId, userId)
        }
    }

    fun publishPttState(
        active: Boolean,
        speakerId: String? = null,
        pressId: Long? = null,
        releaseId: Long? = null,
        lastPressId: Long? = null
    ) {
        val r = room ?: return
        // Without an explicit id the local identity is used; a blank result drops the message
        // rather than send a nameless state.
        val resolvedSpeakerId = speakerId ?: runCatching { r.localParticipant.identity?.value }.getOrNull()
        if (resolvedSpeakerId.isNullOrBlank()) {
            Log.w(TAG, "[PttStateDataChannel] local identity unavailable, drop ptt state publish (state=$active)")
            return
        }
        val state = if (active) "start" else "end"
        val json = buildPttStateJson(state, resolvedSpeakerId, pressId, releaseId, lastPressId)
        publishPttStateJson(r, json, state, resolvedSpeakerId)
    }

    /**
     * Same as publishPttState but suspends for the result: false with no room or identity,
     * otherwise the publish outcome.
     */
    suspend fun publishPttStateAwait(
        active: Boolean,
        speakerId: String? = null,
        pressId: Long? = null,
        releaseId: Long? = null,
        lastPressId: Long? = null
    ): Boolean {
        val r = room ?: return false
        val resolvedSpeakerId = speakerId ?: runCatching { r.localParticipant.identity?.value }.getOrNull()
        if (resolvedSpeakerId.isNullOrBlank()) {
            Log.w(TAG, "[PttStateDataChannel] local identity unavailable, drop ptt state publish (state=$active)")
            return false
        }
        val state = if (active) "start" else "end"
        val json = buildPttStateJson(state, resolvedSpeakerId, pressId, releaseId, lastPressId)
        return publishPttStateJsonAwait(r, json, state, resolvedSpeakerId)
    }

    /**
     * Publishes a PTT cancel signal on the data channel.
     */
    fun publishPttCancel(speakerId: String? = null, pressId: Long, releaseId: Long, reason: String) {
        val r = room ?: return
        val resolvedSpeakerId = speakerId ?: runCatching { r.localParticipant.identity?.value }.getOrNull()
        if (resolvedSpeakerId.isNullOrBlank()) {
            Log.w(TAG, "[PttStateDataChannel] local identity unavailable, drop ptt state cancel")
            return
        }
        // Receivers handle cancel in the same branch as end.
        val json = buildPttStateJson("cancel", resolvedSpeakerId, pressId, releaseId, reason = reason)
        publishPttStateJson(r, json, "cancel", resolvedSpeakerId)
    }

    private fun buildPttStateJson(
        state: String,
        speakerId: String,
        pressId: Long? = null,
        releaseId: Long? = null,
        lastPressId: Long? = null,
        reason: String? = null
    ): String {
        // Example: start, u1, pressId 7 gives
        // {"type":"ptt","state":"start","speakerId":"u1","pressId":7,"timestamp":<now>}; null ids
        // are left out rather than written as null.
        return buildString {
            append("""{"type":"ptt","state":"$state","speakerId":"$speakerId"""")
            pressId?.let { append(",\"pressId\":$it") }
            releaseId?.let { append(",\"releaseId\":$it") }
            lastPressId?.let { append(",\"lastPressId\":$it") }
            reason?.let { append(",\"reason\":\"$it\"") }
            append(",\"timestamp\":${System.currentTimeMillis()}}")
        }
    }

    private fun publishPttStateJson(r: Room, json: String, state: String, speakerId: String) {
        // Launch keeps the caller non-suspending; the boolean result is discarded.
        scope.launch {
            publishPttStateJsonAwait(r, json, state, speakerId)
        }
    }

    private suspend fun publishPttStateJsonAwait(r: Room, json: String, state: String, speakerId: String): Boolean {
        // publishData reports failure through its Result; the catch covers anything thrown
        // instead, and timing marks bracket both outcomes.
        return try {
            PttTimingProbe.mark("data_publish_start", "state" to state, "speakerId" to speakerId)
            val publish = r.localParticipant.publishData(
                json.toByteArray(Charsets.UTF_8),
                DataPublishReliability.RELIABLE
            )
            publish.onFailure { t ->
                Log.w(TAG, "[PttStateDataChannel] publish failed: ${t.message}")
            }
            if (publish.isSuccess) {
                Log.d(TAG, "[PttStateDataChannel] publish state=$state speakerId=$speakerId")
            }
            PttTimingProbe.mark("data_publish_done", "state" to state, "speakerId" to speakerId, "ok" to publish.isSuccess)
            publish.isSuccess
        } catch (t: Throwable) {
            PttTimingProbe.mark("data_publish_done", "state" to state, "speakerId" to speakerId, "ok" to false)
            Log.w(TAG, "[PttStateDataChannel] publish failed: ${t.message}")
            false
        }
    }

    /** Test-only: expose handleDataPayload and handleActiveSpeakersChanged */
    internal fun handleDataPayloadForTest(data: ByteArray) = handleDataPayload(data, null)
    internal fun handleActiveSpeakersForTest(speakers: List<Participant>, remoteRoomCount: Int = 0) =
        handleActiveSpeakersChanged(speakers, remoteRoomCount)

    /**
     * Classifies by regex on the raw text, not a JSON parser: a type of ptt, emergency_end or
     * emergency picks a branch and anything else is tried as metadata. A missing required field
     * returns silently, and a message whose sender or embedded id is the local identity is
     * ignored.
     */
    internal fun handleDataPayload(data: ByteArray, senderParticipant: Participant?) {
        val text = runCatching { String(data, Charsets.UTF_8) }.getOrNull() ?: return
        when {
            // Push-to-talk state payload: start, end or cancel for a speaker.
            text.contains("\"type\"\\s*:\\s*\"ptt\"".toRegex()) -> {
                val state = "\"state\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                val speakerId = "\"speakerId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                if (isLocalDataPayloadSender(senderParticipant, speakerId)) {
                    android.util.Log.d(TAG, "[PttStateDataChannel] ignored local payload state=$state speakerId=$speakerId")
                    return
                }
                // An unknown state returns without callbacks.
                when (state) {
                    "start" -> {
                        // The raw speaker is shown at once through SpeakerCollector; the audio
                        // route is then held for the incoming speech.
                        _rawRemoteSpeaker.value = speakerId
                        scheduleAudioRouteRestore("ptt_start")
                        onSpeakerStarted?.invoke(speakerId)
                        android.util.Log.d(TAG, "[PttStateDataChannel] start speakerId=$speakerId")
                    }
                    "end", "cancel" -> {
                        PttTimingProbe.mark(
                            "remote_ptt_end_received",
                            "speakerId" to speakerId,
                            "state" to state,
                        )
                        // Only clears the display when this speaker is the one shown; an end from
                        // someone else still fires onSpeakerEnded but leaves the current speaker.
                        if (_rawRemoteSpeaker.value == speakerId || _currentRemoteSpeaker.value == speakerId) {
                            clearRemoteSpeakingState(clearRawSpeaker = true, immediateVisibleClear = true)
                        }
                        onSpeakerEnded?.invoke(speakerId)
                        android.util.Log.d(TAG, "[PttStateDataChannel] $state speakerId=$speakerId")
                    }
                    else -> return
                }
            }
            // The emergency pattern needs a quote right after emergency, so emergency_end never
            // matches it; each message reaches one branch.
            text.contains("\"type\"\\s*:\\s*\"emergency_end\"".toRegex()) -> {
                val groupId = "\"groupId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                val userId = "\"userId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                if (isLocalDataPayloadSender(senderParticipant, userId)) {
                    android.util.Log.d(TAG, "[EmergencyEndDataChannel] ignored local payload group=$groupId user=$userId")
                    return
                }
                val event = PttEmergencyEndEvent(groupId, userId)
                val remote = _remoteEmergencyEvent.value
                // Only the matching group and user clear the stored emergency; an end from another
                // user leaves it in place.
                if (remote != null && remote.groupId == groupId && remote.userId == userId) {
                    _remoteEmergencyEvent.value = null
                }
                onEmergencyEndReceived?.invoke(event)
                android.util.Log.w(TAG, "[EmergencyEndDataChannel] received group=$groupId user=$userId")
            }
            text.contains("\"type\"\\s*:\\s*\"emergency\"".toRegex()) -> {
                val groupId = "\"groupId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                val userId = "\"userId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                // ttl falls back to 60 when missing or negative, since the digit pattern can't
                // match a minus sign; "ttl":-5 gives 60.
                val ttlSeconds = "\"ttl\"\\s*:\\s*(\\d+)".toRegex().find(text)?.groupValues?.get(1)?.toIntOrNull()
                    ?: 60
                if (isLocalDataPayloadSender(senderParticipant, userId)) {
                    android.util.Log.d(TAG, "[EmergencyDataChannel] ignored local payload group=$groupId user=$userId")
                    return
                }
                // The newest emergency replaces any earlier one, even from another group.
                val event = PttEmergencyEvent(groupId, userId, ttlSeconds)
                _remoteEmergencyEvent.value = event
                onEmergencyEventReceived?.invoke(event)
                android.util.Log.w(TAG, "[EmergencyDataChannel] received group=$groupId user=$userId ttl=$ttlSeconds")
            }
            else -> {
                // Metadata payload: speakerId with battery level and GPS position
                try {
                    // speakerId is required; {"speakerId":"a","gpsLat":1.5} gives battery -1, lat
                    // 1.5 and lng 0.0.
                    val sid = "\"speakerId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)
                        ?.groupValues?.get(1) ?: return
                    val battery = "\"batteryLevel\"\\s*:\\s*(\\d+)".toRegex().find(text)
                        ?.groupValues?.get(1)?.toIntOrNull() ?: -1
                    val lat = "\"gpsLat\"\\s*:\\s*(-?[\\d.]+)".toRegex().find(text)
                        ?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
                    val lng = "\"gpsLng\"\\s*:\\s*(-?[\\d.]+)".toRegex().find(text)
                        ?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
                    _remoteMetadata.value = PttRemoteMetadata(sid, battery, lat, lng, System.currentTimeMillis())
                    android.util.Log.d(TAG, "[MetadataReceiver] got metadata: $sid bat=$battery lat=$lat lng=$lng")
                } catch (e: Throwable) {
                    android.util.Log.w(TAG, "[MetadataReceiver] parse failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Each failed precondition first arms a forced recovery, then throws, so the caller sees an
     * error while the room is rebuilt. The group and generation captured here are rechecked on
     * every poll of the publication wait.
     */
    suspend fun unmuteMic() {
        val r = room ?: run {
            recoverActiveRoom("ptt_unmute_missing_room")
            error("LiveKit room is missing while opening PTT microphone")
        }
        if (_connectionState.value != ConnState.CONNECTED) {
            recoverActiveRoom(
                "ptt_unmute_not_connected_${_connectionState.value}",
            )
            error("LiveKit room is not connected while opening PTT microphone")
        }
        val expectedGroupId = activeRoomGroupId ?: run {
            recoverActiveRoom("ptt_unmute_missing_group")
            error("LiveKit room group is missing while opening PTT microphone")
        }
        val expectedGeneration = roomGenerations[r] ?: run {
            recoverActiveRoom("ptt_unmute_missing_generation")
            error("LiveKit room generation is missing while opening PTT microphone")
        }
        val lp = r.localParticipant
        try {
            PttTimingProbe.mark("livekit_unmute_start")
            // Arm the disconnect ignore before enabling the microphone.
            armMuteDisconnectIgnore()
            captureSpectrumAnalyser.setActive(true)
            lp.setMicrophoneEnabled(true)
            // Returns only when the publication has a track and is not muted; otherwise throws
            // after about 400 ms or as soon as the room changes.
            awaitLocalMicrophonePublishing(
                expectedRoom = r,
                expectedGeneration = expectedGeneration,
                expectedGroupId = expectedGroupId,
                participant = lp,
            )
            // The microphone is published: the local PTT route lease is now active.
            localPttRouteLeaseActive = true
            PttTimingProbe.mark("livekit_unmute_done", "ok" to true)
            android.util.Log.d(TAG, "[unmuteMic] setMicrophoneEnabled(true) + pending disconnect ignore (capture on, AudioSwitch reactivate)")
        } catch (e: kotlinx.coroutines.CancellationException) {
            // NonCancellable lets the cleanup's own suspending calls finish even though the caller
            // was cancelled; the original exception is rethrown afterwards.
            withContext(kotlinx.coroutines.NonCancellable) {
                unmuteMicCleanup(this@PttLiveKitManager, e, lp)
            }
            throw e
        } catch (t: Throwable) {
            withContext(kotlinx.coroutines.NonCancellable) {
                unmuteMicCleanup(this@PttLiveKitManager, t, lp)
            }
            throw t
        }
    }

    /**
     * 輪詢直到本地麥克風 track 已發佈且未靜音；房間在期間變動或逾時則拋出例外。
     */
    private suspend fun awaitLocalMicrophonePublishing(
        expectedRoom: Room,
        expectedGeneration: Long,
        expectedGroupId: String?,
        participant: LocalParticipant,
    ) {
        val deadlineAttempts = (MIC_PUBLICATION_CONVERGENCE_TIMEOUT_MS / MIC_PUBLICATION_CONVERGENCE_POLL_MS).toInt()
        // deadlineAttempts is 20, so attempts run 0..20 with a 20 ms delay after 0..19, and the
        // last check comes after about 400 ms.
        repeat(deadlineAttempts + 1) { attempt ->
            if (
                room !== expectedRoom ||
                roomGenerations[expectedRoom] != expectedGeneration ||
                activeRoomGeneration != expectedGeneration ||
                activeRoomGroupId != expectedGroupId ||
                _connectionState.value != ConnState.CONNECTED ||
                networkRecoveryArmed ||
                forceReconnectOnRecovery
            ) {
                // Any change of room, generation, group or state, or a pending recovery, aborts,
                // so the caller never reports a mic published in a room being replaced.
                throw IllegalStateException("LiveKit room changed while microphone publication was converging")
            }
            val publication = participant.getTrackPublication(Track.Source.MICROPHONE)
            if (
                participant.isMicrophoneEnabled &&
                publication?.track != null &&
                !publication.muted
            ) {
                return
            }
            if (attempt == deadlineAttempts) {
                throw IllegalStateException("LiveKit microphone track was not published within ${MIC_PUBLICATION_CONVERGENCE_TIMEOUT_MS}ms")
            }
            delay(MIC_PUBLICATION_CONVERGENCE_POLL_MS)
        }
    }

    /** 關閉麥克風；失敗時撤回待忽略的 disconnect 並重新拋出。 */
    suspend fun muteMic() {
        val room = room ?: return
        try {
            PttTimingProbe.mark("livekit_mute_start")
            armMuteDisconnectIgnore()
            // The ignore is armed before the toggle so an event caused by it finds one pending;
            // the catch consumes that one again.
            room.localParticipant.setMicrophoneEnabled(false)
            captureSpectrumAnalyser.setActive(false)
            // Lets the memory janitor look at idleness soon now that capture has stopped.
            roomMemoryJanitor.nudgeSoon()
            PttTimingProbe.mark("livekit_mute_done", "ok" to true)
            Log.d(TAG, "[muteMic] setMicrophoneEnabled(false) + pending disconnect ignore (AudioSwitch deactive 不可避免)")
        } catch (e: Throwable) {
            consumeMuteDisconnectIgnore()
            captureSpectrumAnalyser.setActive(false)
            PttTimingProbe.mark("livekit_mute_done", "ok" to false, "error" to e.javaClass.simpleName)
            Log.w(TAG, "[muteMic] failed: ${e.message}")
            throw e
        }
    }

    /**
     * The group is set before and after the connect, and preserved through closeRoom, so the new
     * room ends up tied to groupId even if something cleared it while the connect was suspended.
     * The mic stays off until a PTT press.
     */
    suspend fun connectAsSpeaker(token: String, groupId: String, surfaceConnecting: Boolean = true) {
        activeRoomGroupId = groupId
        connectAsListener(token, surfaceConnecting = surfaceConnecting, preserveActiveGroupId = true)
        activeRoomGroupId = groupId
        captureSpectrumAnalyser.setActive(false)
        Log.d(TAG, "[connectAsSpeaker] ready groupId=$groupId (speaker token, mic lazy until PTT press)")
    }

    /**
     * Idempotent: a second call keeps the existing callback. A default-network callback follows
     * whichever network is default, so a handover arrives as onAvailable for the new one.
     */
    fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Capabilities can still be null here; handleNetworkCapabilities treats null as
                // not usable.
                handleNetworkCapabilities(network, cm.getNetworkCapabilities(network), "available")
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                handleNetworkCapabilities(network, networkCapabilities, "capabilities_changed")
            }

            override fun onLost(network: Network) {
                markDefaultNetworkLost(network, "lost")
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    /**
     * Also cancels a pending loss debounce and forgets the handled network, so after
     * re-registering the first validated network is handled again.
     */
    fun unregisterNetworkCallback() {
        networkLossDebouncer.cancel()
        lastHandledValidatedNetwork = null
        val cb = networkCallback ?: return
        runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        }
        networkCallback = null
    }

    /** 收到 validated default network 後才進行復原。 */
    internal fun handleNetworkCapabilities(network: Network, capabilities: NetworkCapabilities?, source: String) {
        if (capabilities == null || !DefaultNetworkPolicy.isUsable(
                hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
        ) {
            Log.d(TAG, "[NetSwitch] network not validated source=$source netId=${network.networkHandle}")
            // Only the network already acted on can lose validation; an unvalidated newcomer is
            // simply ignored.
            if (lastHandledValidatedNetwork == network) {
                markDefaultNetworkLost(network, "validation_lost")
            }
            return
        }
        // Repeated capability updates for the same validated network are no-ops.
        if (lastHandledValidatedNetwork == network) return

        lastHandledValidatedNetwork = network
        networkLossDebouncer.onValidatedNetworkAvailable()
        // Example: lost at t=10 000 and validated at t=75 000 gives 65 000 ms, which takes the
        // long-outage branch below.
        val outageMs = if (lastDefaultNetworkLostAtMs > 0L) {
            System.currentTimeMillis() - lastDefaultNetworkLostAtMs
        } else {
            0L
        }
        lastDefaultNetworkLostAtMs = 0L
        BackgroundPttTimeline.record(
            context,
            "network_available",
            "outageMs" to outageMs,
            "room" to (room != null),
            "state" to _connectionState.value,
        )
        Log.d(TAG, "[NetSwitch] validated network available netId=${network.networkHandle}, outageMs=$outageMs")
        networkUnavailableJob?.cancel()
        // Once recovery has given up and left DISCONNECTED, a returning network arms one fresh
        // watchdog instead of probing.
        if (_connectionState.value == ConnState.DISCONNECTED && !networkRecoveryArmed && hasRecoveryToken()) {
            BackgroundPttTimeline.record(
                context,
                "network_recovery_rearmed",
                "reason" to "network_available_disconnected",
            )
            Log.w(TAG, "[NetSwitch] network available after recovery exhaustion; re-arming one watchdog")
            armForegroundRecovery("network_available_disconnected")
            return
        }
        // 斷網超過一分鐘：強制建立新的 LiveKit room
        if (outageMs >= 60_000L) {
            // Launched on the scope; the room check repeats because it may be gone by the time
            // this runs.
            scope.launch {
                if (room == null) return@launch
                networkRecoveryArmed = true
                forceReconnectOnRecovery = true
                updatePttReadyState()
                _connectionQuality.value = ConnectionQuality.LOST
                // onReconnecting fires only on a transition, so an already surfaced reconnect
                // doesn't notify twice.
                val wasReconnecting = _connectionState.value == ConnState.RECONNECTING
                _connectionState.value = ConnState.RECONNECTING
                _lastDisconnectReason.value = "long_network_outage_${outageMs}ms"
                Log.w(TAG, "[NetSwitch] long outage recovered; forcing fresh LiveKit room outageMs=$outageMs")
                if (!wasReconnecting) {
                    onReconnecting?.invoke()
                }
                releaseCurrentAudioRoute()
                scheduleNetworkRecovery(delayMs = 0L)
            }
            return
        }
        // Short outage: probe the existing room, and also schedule a watchdog with the default 2 s
        // delay.
        probeConnectedRoomAfterNetworkAvailable("network_available")
        scheduleNetworkRecovery()
    }

    /**
     * Loss of a network that is no longer the default is ignored while the active one is usable,
     * e.g. Wi-Fi lost after mobile data already took over.
     */
    internal fun markDefaultNetworkLost(network: Network, reason: String) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        if (activeNetwork != null && activeNetwork != network) {
            val activeCaps = cm.getNetworkCapabilities(activeNetwork)
            val activeUsable = activeCaps != null && DefaultNetworkPolicy.isUsable(
                hasInternet = activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                isValidated = activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
            if (activeUsable) {
                Log.d(
                    TAG,
                    "[NetSwitch] ignore stale network loss netId=${network.networkHandle}, activeNetId=${activeNetwork.networkHandle}, reason=$reason",
                )
                return
            }
        }
        if (lastHandledValidatedNetwork == network) {
            lastHandledValidatedNetwork = null
        }
        BackgroundPttTimeline.record(
            context,
            "network_lost",
            "reason" to reason,
            "room" to (room != null),
            "state" to _connectionState.value,
        )
        Log.w(TAG, "[NetSwitch] default network unavailable netId=${network.networkHandle}, reason=$reason, debouncing recovery")
        // Keeps the first loss time, so repeated losses in one outage don't shorten the measured
        // outage.
        if (lastDefaultNetworkLostAtMs == 0L) {
            lastDefaultNetworkLostAtMs = System.currentTimeMillis()
        }
        networkLossDebouncer.onLost()
    }

    /**
     * Without a room there is nothing to recover; otherwise both flags demand a fresh room, the
     * prompt is due in 5 s and the watchdog in 2 s.
     */
    internal fun handleSustainedDefaultNetworkLoss() {
        if (room == null) return
        networkRecoveryArmed = true
        forceReconnectOnRecovery = true
        updatePttReadyState()
        scheduleNetworkUnavailablePrompt()
        scheduleNetworkRecovery()
    }

    /**
     * Restores the audio route first, then, given a way to rejoin, picks in order: defer to
     * LiveKit's own reconnect, recover at once for a missing or unconnected room, or run a silent
     * data-channel probe. Each choice is written to the background timeline.
     */
    fun onAppForegrounded() {
        val now = System.currentTimeMillis()
        val hadRoom = room != null
        val hasToken = hasRecoveryToken()
        val restoreAudioRoute = (hadRoom || hasToken) && shouldRestoreAudioRouteOnForeground()
        BackgroundPttTimeline.record(
            context,
            "manager_app_foreground",
            "state" to _connectionState.value,
            "room" to hadRoom,
            "token" to hasToken,
            "directCallIsolation" to directCallVoiceIsolation,
            "restoreAudioRoute" to restoreAudioRoute,
            "routeLease" to audioRouteLeaseActive,
            "remoteSpeakerActive" to !_rawRemoteSpeaker.value.isNullOrBlank(),
            "remoteBusy" to _remoteBusy.value,
            "remoteLevel" to _currentRemoteLevel.value,
            "localLevel" to _currentLocalLevel.value,
            "localPtt" to localPttRouteLeaseActive,
        )
        Log.d(TAG, "[AppForeground] state=${_connectionState.value} room=$hadRoom token=$hasToken restoreAudioRoute=$restoreAudioRoute ${audioRouteDiagnostics()}")
        if (restoreAudioRoute) {
            scheduleAudioRouteRestore("app_foreground")
        }

        // Without any token, provider or group to rejoin with, only the route restore happens.
        if (!hasToken) return

        startRoomKeepAlive()
        startDataChannelKeepAlive()
        refreshRemoteParticipantCount("app_foreground")

        // Computed once and reset, so a second foreground with no background in between reports 0.
        val backgroundMs = if (lastAppBackgroundedAtMs > 0L) now - lastAppBackgroundedAtMs else 0L
        lastAppBackgroundedAtMs = 0L
        if (shouldDeferForegroundRecoveryForLiveKitReconnect(now)) {
            recordForegroundResumeDecision(backgroundMs, "defer_livekit_self_reconnect")
            Log.d(TAG, "[AppForeground] defer duplicate same-identity rejoin while LiveKit self-reconnect is fresh")
            return
        }

        // A room that is missing or not CONNECTED is rebuilt immediately rather than probed.
        if (room == null || _connectionState.value != ConnState.CONNECTED) {
            recordForegroundResumeDecision(backgroundMs, "room_missing_or_not_connected")
            armForegroundRecovery("room_missing_or_not_connected")
            return
        }

        val probeTarget = captureRoomProbeTarget() ?: run {
            recordForegroundResumeDecision(backgroundMs, "room_missing_after_resume")
            armForegroundRecovery("room_missing_after_resume")
            return
        }

        recordForegroundResumeDecision(backgroundMs, "silent_probe")
        val activeProbe = foregroundProbeJob
        // Only one foreground probe runs; a second foreground while it is active is coalesced into
        // it.
        if (activeProbe?.isActive == true) {
            Log.d(TAG, "[ForegroundRoomProbe] coalesce duplicate foreground check")
            return
        }
        // The generation lets a late result from a replaced probe be ignored.
        val generation = foregroundProbeGeneration.incrementAndGet()
        foregroundProbeJob = scope.launch {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                // A false result is turned into an exception, so a failed probe and a throwing one
                // share the catch below.
                val healthy = ReliableProbePolicy.succeedsWithin(2, 500L) {
                    foregroundRoomProbe(probeTarget, it)
                }
                if (!healthy) error("foreground reliable data probe failed twice")
                if (foregroundProbeGeneration.get() == generation && isCurrentRoomProbeTarget(probeTarget)) {
                    recordForegroundProbeResult(true, SystemClock.elapsedRealtime() - startedAt, "app_foreground_probe")
                    Log.d(TAG, "[ForegroundRoomProbe] reliable data channel ok")
                } else {
                    Log.d(TAG, "[ForegroundRoomProbe] ignore stale success from replaced probe or room")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (foregroundProbeGeneration.get() == generation && isCurrentRoomProbeTarget(probeTarget)) {
                    recordForegroundProbeResult(false, SystemClock.elapsedRealtime() - startedAt, "data_channel_probe_failed")
                    Log.w(TAG, "[ForegroundRoomProbe] failed, scheduling immediate reconnect: ${e.message}")
                    armForegroundRecovery("data_channel_probe_failed")
                } else {
                    Log.d(TAG, "[ForegroundRoomProbe] ignore stale failure from replaced probe or room")
                }
            } finally {
                // Only the newest probe clears the field; an older one must not null out its
                // replacement.
                if (foregroundProbeGeneration.get() == generation) {
                    foregroundProbeJob = null
                }
            }
        }
    }

    private fun recordForegroundResumeDecision(backgroundMs: Long, decision: String) {
        BackgroundPttTimeline.record(
            context,
            "foreground_resume_decision",
            "backgroundMs" to backgroundMs,
            "state" to _connectionState.value,
            "room" to (room != null),
            "network" to isDefaultNetworkAvailable(),
            "decision" to decision,
        )
    }

    private fun recordForegroundProbeResult(ok: Boolean, durationMs: Long, reason: String) {
        BackgroundPttTimeline.record(
            context,
            "foreground_probe_result",
            "ok" to ok,
            "durationMs" to durationMs,
            "reason" to reason,
        )
    }

    /**
     * With a room, keep-alives start, an idle route is released and the room is probed as after a
     * network change; without one only the timeline entry is written.
     */
    fun onAppBackgrounded() {
        val hadRoom = room != null
        lastAppBackgroundedAtMs = System.currentTimeMillis()
        BackgroundPttTimeline.record(
            context,
            "manager_app_background",
            "state" to _connectionState.value,
            "room" to hadRoom,
            "directCallIsolation" to directCallVoiceIsolation,
            "routeLease" to audioRouteLeaseActive,
            "remoteSpeakerActive" to _rawRemoteSpeaker.value.isNullOrBlank().not(),
            "remoteBusy" to _remoteBusy.value,
            "remoteLevel" to _currentRemoteLevel.value,
            "localLevel" to _currentLocalLevel.value,
            "localPtt" to localPttRouteLeaseActive,
        )
        Log.d(TAG, "[AppBackground] state=${_connectionState.value} room=$hadRoom ${audioRouteDiagnostics()}")
        if (!hadRoom) return
        startRoomKeepAlive()
        startDataChannelKeepAlive()
        releaseAudioRouteIfIdle("app_background")
        probeConnectedRoomAfterNetworkAvailable("app_background")
    }

    /**
     * Keep-alives are re-asserted first in every case. With a usable network, a missing room for a
     * remembered group is rebuilt, a connected room is probed, and any other state forces a
     * recovery.
     */
    fun onBackgroundServiceHeartbeat(reason: String) {
        BackgroundPttTimeline.record(
            context,
            "manager_background_heartbeat",
            "reason" to reason,
            "state" to _connectionState.value,
            "room" to (room != null),
            "groupId" to activeRoomGroupId,
            "network" to isDefaultNetworkAvailable(),
        )
        startRoomKeepAlive()
        startDataChannelKeepAlive()
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] skip source channel recovery from background heartbeat")
            return
        }
        // Without a usable network the network callback drives recovery instead.
        if (!isDefaultNetworkAvailable()) return

        // A missing room with a remembered group is rebuilt from scratch after no delay; without a
        // group nothing is done.
        if (room == null) {
            if (!activeRoomGroupId.isNullOrBlank()) {
                networkRecoveryArmed = true
                forceReconnectOnRecovery = true
                updatePttReadyState()
                _lastDisconnectReason.value = "background_service_room_missing"
                scheduleNetworkRecovery(0L)
            }
            return
        }

        if (_connectionState.value == ConnState.CONNECTED) {
            probeConnectedRoomLiveness("background_service_heartbeat")
            return
        }

        networkRecoveryArmed = true
        forceReconnectOnRecovery = true
        updatePttReadyState()
        scheduleNetworkRecovery(0)
    }

    /**
     * Applies to tracks already subscribed; the flag stays for later calls of
     * applyRemoteAudioVolume.
     */
    fun setRemoteAudioMuted(muted: Boolean) {
        remoteAudioMuted = muted
        applyRemoteAudioVolume("user_channel_mute")
    }

    /**
     * Restarts the foreground service with force so it receives the new extra, but only while a
     * room or the service exists.
     */
    fun setDrivingListenGuardEnabled(enabled: Boolean) {
        if (drivingListenGuardEnabled == enabled) return
        drivingListenGuardEnabled = enabled
        Log.d(TAG, "[DrivingListenGuard] enabled=$enabled")
        if (room != null || fgsStarted) {
            startFgService(force = true)
        }
    }

    fun setForegroundRecoveryTokenProvider(provider: (suspend () -> String?)?) {
        foregroundRecoveryTokenProvider = provider
    }

    /**
     * While a direct call is active, recovery of the source channel is suspended
     * and any pending recovery is cancelled.
     */
    fun setDirectCallVoiceIsolation(active: Boolean) {
        if (directCallVoiceIsolation == active) return
        directCallVoiceIsolation = active
        if (active) {
            // Clears the in-flight flags too, so a later schedule is not blocked by a watchdog
            // cancelled mid-attempt.
            networkRecoveryJob?.cancel()
            networkRecoveryJob = null
            serviceRestoreJob?.cancel()
            serviceRestoreJob = null
            networkRecoveryArmed = false
            forceReconnectOnRecovery = false
            networkRecoveryAttemptInFlight = false
            networkRecoveryReconnectInFlight = false
            _lastDisconnectReason.value = null
            updatePttReadyState()
            Log.d(TAG, "[DirectCallIsolation] source channel recovery suspended")
        } else {
            // Nothing is re-armed here; recovery resumes with the next network, foreground or
            // heartbeat trigger.
            Log.d(TAG, "[DirectCallIsolation] source channel recovery restored")
        }
    }

    /**
     * Returns true if a token, a token provider or a group id is known to rejoin with
     * and no direct call isolates the source channel.
     */
    internal fun hasRecoveryToken(): Boolean =
        !directCallVoiceIsolation && (lastConnectToken != null || foregroundRecoveryTokenProvider != null || !activeRoomGroupId.isNullOrBlank())

    fun hasActiveRoom(): Boolean =
        room != null && _connectionState.value == ConnState.CONNECTED

    fun isActiveRoomFor(groupId: String): Boolean =
        hasActiveRoom() && activeRoomGroupId == groupId

    /**
     * Computed on each call: the readiness inputs plus a match on groupId.
     */
    fun isRoomReadyForPtt(groupId: String): Boolean =
        isActiveRoomFor(groupId) && !networkRecoveryArmed && !forceReconnectOnRecovery

    /**
     * Returns true only when LiveKit's microphone publication is enabled, exists,
     * has a local Track, and is not muted.
     *
     * This is intentionally stricter than [isRoomReadyForPtt].
     */
    fun isLocalMicrophonePublishing(groupId: String): Boolean {
        val currentRoom = room ?: return false
        if (!isRoomReadyForPtt(groupId)) return false
        val localParticipant = currentRoom.localParticipant
        val publication = localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?: return false
        return localParticipant.isMicrophoneEnabled &&
            publication.track != null &&
            !publication.muted
    }

    internal fun updatePttReadyState() {
        _pttReadyForActiveRoom.value =
            room != null &&
                _connectionState.value == ConnState.CONNECTED &&
                !activeRoomGroupId.isNullOrBlank() &&
                !networkRecoveryArmed &&
                !forceReconnectOnRecovery
    }

    /**
     * True only when LiveKit is reconnecting or reconnected less than 8 s ago and nothing demands
     * a fresh room; a reconnect event 3 s old defers and schedules the watchdog 8 s out.
     * Isolation, an active duplicate-identity backoff, no room or forceReconnectOnRecovery fall
     * through to normal handling.
     */
    private fun shouldDeferForegroundRecoveryForLiveKitReconnect(nowMs: Long): Boolean {
        if (directCallVoiceIsolation) return false
        if (isDuplicateIdentityBackoffActive()) return false
        val livekitRoom = room
        if (livekitRoom == null || forceReconnectOnRecovery) return false

        val recentReconnect = nowMs - lastLiveKitReconnectEventMs < 8_000L
        if (_connectionState.value != ConnState.RECONNECTING && !recentReconnect) return false

        // LiveKit is already reconnecting: wait for it instead of starting a
        // competing token recovery right away.
        networkRecoveryArmed = true
        updatePttReadyState()
        _lastDisconnectReason.value = "foreground_waiting_for_livekit_reconnect"
        scheduleNetworkRecovery(delayMs = 8_000L)
        return true
    }

    /**
     * Unlike recoverActiveRoom it leaves forceReconnectOnRecovery and the visible state alone; it
     * only arms and schedules an immediate watchdog.
     */
    private fun armForegroundRecovery(reason: String) {
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] skip source channel foreground recovery reason=$reason")
            return
        }
        // The backoff suppresses recovery only while the network is usable; without network it
        // does not apply.
        if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
            Log.d(TAG, "[DuplicateIdentityBackoff] suppress foreground recovery reason=$reason")
            return
        }
        if (!hasRecoveryToken()) return

        networkRecoveryArmed = true
        updatePttReadyState()
        _lastDisconnectReason.value = reason
        scheduleNetworkRecovery(delayMs = 0L)
    }

    /**
     * "DUPLICATE_IDENTITY" or "duplicate_identity" gives 25 000 ms; null or any other reason gives
     * 0.
     */
    internal fun recoveryDelayForDisconnectReason(reason: String?): Long =
        if (reason.equals("DUPLICATE_IDENTITY", ignoreCase = true)) {
            DUPLICATE_IDENTITY_BACKOFF_MS
        } else {
            0L
        }

    /**
     * elapsedRealtime keeps the 25 s window unaffected by wall-clock changes.
     */
    internal fun armDuplicateIdentityBackoff() {
        duplicateIdentityBackoffUntilMs =
            SystemClock.elapsedRealtime() + DUPLICATE_IDENTITY_BACKOFF_MS
    }

    internal fun isDuplicateIdentityBackoffActive(): Boolean =
        SystemClock.elapsedRealtime() < duplicateIdentityBackoffUntilMs

    /** A recovery is surfaced when the unavailable prompt is showing or the room isn't connected. */
    internal fun shouldSurfaceNetworkRecovery(): Boolean =
        networkUnavailablePrompted || _connectionState.value != ConnState.CONNECTED

    /** Resets the recovery bookkeeping and any pending network-unavailable prompt. */
    internal fun clearNetworkRecovery(cancelRecoveryJob: Boolean = true) {
        networkRecoveryArmed = false
        forceReconnectOnRecovery = false
        connectedRoomHealthProbeFailures = 0
        duplicateIdentityBackoffUntilMs = 0L
        // connectAsListener passes false, which only drops the reference; cancelling here would
        // also cancel the connect if it runs inside that job.
        if (cancelRecoveryJob) {
            networkRecoveryJob?.cancel()
        }
        networkRecoveryJob = null
        clearNetworkUnavailablePrompt()
        updatePttReadyState()
    }

    /**
     * Probes at most once per 10 s and only while CONNECTED; the time is claimed before the probe
     * launches.
     */
    private fun maybeProbeConnectedRoomFromKeepAlive(nowMs: Long) {
        if (_connectionState.value != ConnState.CONNECTED) return
        if (room == null) return
        if (nowMs - lastConnectedRoomHealthProbeMs < CONNECTED_ROOM_HEALTH_PROBE_MIN_INTERVAL_MS) return
        lastConnectedRoomHealthProbeMs = nowMs
        probeConnectedRoomLiveness("data_channel_keepalive_periodic")
    }

    /**
     * Single-flight. With a token provider, a non-blank token must arrive within 6 s first; its
     * absence counts as a health failure unless the room changed or a direct call isolates the
     * channel.
     */
    private fun probeConnectedRoomLiveness(reason: String) {
        if (connectedRoomHealthProbeJob?.isActive == true) return
        connectedRoomHealthProbeJob = scope.launch {
            val target = captureRoomProbeTarget() ?: return@launch
            foregroundRecoveryTokenProvider?.let { provider ->
                val freshToken = withTimeoutOrNull(6_000L) { provider() }.takeIf { !it.isNullOrBlank() }
                if (freshToken == null) {
                    if (!isCurrentRoomProbeTarget(target)) {
                        Log.d(TAG, "[ConnectedHealthProbe] ignore stale token failure reason=$reason")
                        return@launch
                    }
                    if (directCallVoiceIsolation) {
                        Log.d(TAG, "[DirectCallIsolation] skip connected-room token probe failure reason=$reason")
                        return@launch
                    }
                    recordConnectedRoomHealthProbeFailure("${reason}_token_probe_failed")
                    return@launch
                }
                // A fresh token also serves later recoveries.
                lastConnectToken = freshToken
            }

            if (!isCurrentRoomProbeTarget(target)) {
                Log.d(TAG, "[ConnectedHealthProbe] ignore stale token/probe target reason=$reason")
                return@launch
            }
            val healthy = ReliableProbePolicy.succeedsWithin(2, 500L) {
                probeHealthyLiveness(target, reason, it)
            }
            // A result for a replaced room leaves the failure counter untouched.
            if (!isCurrentRoomProbeTarget(target)) return@launch
            if (healthy) {
                recordConnectedRoomHealthProbeSuccess(reason)
            } else {
                recordConnectedRoomHealthProbeFailure("${reason}_data_probe_failed")
            }
        }
    }

    private fun recordConnectedRoomHealthProbeSuccess(reason: String) {
        BackgroundPttTimeline.record(
            context,
            "room_health_probe_success",
            "reason" to reason,
            "failures" to connectedRoomHealthProbeFailures,
        )
        if (connectedRoomHealthProbeFailures > 0) {
            Log.d(
                TAG,
                "[ConnectedHealthProbe] recovered reason=$reason failures=$connectedRoomHealthProbeFailures",
            )
        }
        connectedRoomHealthProbeFailures = 0
    }

    /**
     * With threshold 2: a failure makes 1 and returns; a second makes 2, resets the counter and
     * forces recovery. A success between them resets to 0, and isolation or an active backoff with
     * network counts nothing.
     */
    private fun recordConnectedRoomHealthProbeFailure(reason: String) {
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] suppress connected-room health failure reason=$reason")
            return
        }
        if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
            Log.d(TAG, "[DuplicateIdentityBackoff] suppress connected-room health failure reason=$reason")
            return
        }
        connectedRoomHealthProbeFailures += 1
        BackgroundPttTimeline.record(
            context,
            "room_health_probe_failure",
            "reason" to reason,
            "failures" to connectedRoomHealthProbeFailures,
            "state" to _connectionState.value,
        )
        Log.w(
            TAG,
            "[ConnectedHealthProbe] failure " +
                "$connectedRoomHealthProbeFailures/$CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD reason=$reason",
        )
        if (connectedRoomHealthProbeFailures < CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD) return
        connectedRoomHealthProbeFailures = 0
        armForcedNetworkRecovery(reason)
    }

    /**
     * Without a room nothing is forced; the reconnect is surfaced only when the prompt is shown or
     * the state isn't CONNECTED.
     */
    internal fun armForcedNetworkRecovery(reason: String) {
        if (room == null) return
        if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
            Log.d(TAG, "[DuplicateIdentityBackoff] suppress forced network recovery reason=$reason")
            return
        }
        recoverActiveRoom(reason = reason, surfaceReconnect = shouldSurfaceNetworkRecovery())
    }

    /**
     * Arms both flags, records the reason, optionally shows RECONNECTING and LOST with
     * onReconnecting, drops the audio route and starts the watchdog at once.
     */
    fun recoverActiveRoom(reason: String, surfaceReconnect: Boolean = true) {
        networkRecoveryArmed = true
        forceReconnectOnRecovery = true
        _lastDisconnectReason.value = reason
        updatePttReadyState()
        if (surfaceReconnect) {
            _connectionQuality.value = ConnectionQuality.LOST
            _connectionState.value = ConnState.RECONNECTING
            // Called again because readiness also reads the state that just changed.
            updatePttReadyState()
        }
        Log.w(TAG, "[NetSwitch] forced reconnect armed reason=$reason surface=$surfaceReconnect")
        if (surfaceReconnect) {
            onReconnecting?.invoke()
        }
        releaseCurrentAudioRoute()
        scheduleNetworkRecovery(delayMs = 0L)
    }

    /**
     * Each call restarts the 5 s wait.
     */
    internal fun scheduleNetworkUnavailablePrompt() {
        networkUnavailableJob?.cancel()
        networkUnavailableJob = scope.launch {

            delay(5_000L)
            // Skipped if the room is gone or the network came back during the wait.
            if (room == null || isDefaultNetworkAvailable()) return@launch
            // A FAILED state is left as it is.
            if (_connectionState.value == ConnState.FAILED) return@launch
            // Surface a clearable reconnecting state rather than FAILED.
            networkUnavailablePrompted = true
            _connectionQuality.value = ConnectionQuality.LOST
            _lastDisconnectReason.value = "network_unavailable"
            _connectionState.value = ConnState.RECONNECTING
            Log.w(TAG, "[NetSwitch] default network unavailable after debounce; surfacing reconnecting state")
            onReconnecting?.invoke()
        }
    }

    private fun clearNetworkUnavailablePrompt() {
        networkUnavailableJob?.cancel()
        networkUnavailableJob = null
        networkUnavailablePrompted = false
    }

    /**
     * Reads the active network at call time; no network or no capabilities means unavailable.
     */
    internal fun isDefaultNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return DefaultNetworkPolicy.isUsable(
            hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    /**
     * Polls subscriber stats every 5 s while [room] is still this room; the generation read at
     * start makes callbacks of an older poller no-ops even if they arrive after stopRttPoller.
     */
    internal fun startRttPoller(currentRoom: Room) {
        stopRttPoller()
        val generation = rttPollGeneration.get()
        rttPollerJob = scope.launch {
            while (isActive && room === currentRoom) {
                currentRoom.getSubscriberRTCStats { report ->
                    if (generation == rttPollGeneration.get() && room === currentRoom && _connectionState.value == ConnState.CONNECTED) {
                        _currentRttMs.value = RtcRoundTripTimeParser.extractMilliseconds(report)
                    }
                }
                delay(5_000)
            }
        }
    }

    @Volatile private var connectRequestGeneration: Long = 0L
    /**
     * One buffer shared by the receiver controller, the reliable transport, the voice handler and
     * the lifecycle handler.
     */
    private val diagnosticRingBuffer = DiagnosticRingBuffer(context)
    private val voiceReceiverController = VoiceReceiverController(diagnosticRingBuffer)

    // DataPacket events
    private val _dataPacketEvents = MutableSharedFlow<DataPacketEvent>(extraBufferCapacity = 64)

    /**
     * Writes evidence, arms a log-request marker, then on the IO dispatcher ingests pending sender
     * log requests no older than 5 minutes (300 000 ms).
     */
    fun start() {
        BranchHardeningEvidence.write(context)
        Log.i("PttLiveKitManager", "manager_started")
        voiceReceiverController.armExplicitLogRequestMarker(
            reason = "app_startup",
            actorId = "app",
            channelId = null,
        )
        scope.launch(Dispatchers.IO) {
            voiceReceiverController.ingestPendingSenderLogRequests(
                source = "app_startup",
                maxAgeMillis = 5 * 60_000L,
            )
        }
        logBattery("manager_start")
    }

    private data class EventPersistenceContext(
        val generation: Long,
        val channelId: String,
        val callId: String,
    )

    /**
     * STALE means the room changed while the probe ran, so neither verdict applies to the current
     * room.
     */
    internal enum class RoomHealthProbeOutcome {
        HEALTHY,
        UNHEALTHY,
        STALE,
    }

    /**
     * Entries are kept per owner; removal takes Any so any object used as owner can remove its own
     * entries.
     */
    private val connectionStateListeners = PersistentRegistry<(ConnState) -> Unit>()
    private val rejoinSuccessHandlers = PersistentRegistry<() -> Unit>()

    fun addConnectionStateListener(owner: LifecycleOwner, listener: (ConnState) -> Unit) {
        connectionStateListeners.add(owner, listener)
    }
    fun removeConnectionStateListener(owner: Any) =
        connectionStateListeners.removeAllFor(owner)

    fun addRejoinSuccessHandler(owner: LifecycleOwner, handler: () -> Unit) {
        rejoinSuccessHandlers.add(owner, handler)
    }
    fun removeRejoinSuccessHandler(owner: Any) = rejoinSuccessHandlers.removeAllFor(owner)

    internal fun stopRttPoller() {
        // Bumped before cancelling, so a stats callback already in flight is discarded; null RTT
        // means none reported.
        rttPollGeneration.incrementAndGet()
        rttPollerJob?.cancel()
        rttPollerJob = null
        _currentRttMs.value = null
    }

    private fun armMuteDisconnectIgnore() {
        val now = System.currentTimeMillis()
        // Expiry runs first: armed at t=0 and again at t=7 000 ms, the stale count resets to 0 and
        // this arm makes it 1.
        expireStaleMuteDisconnectIgnores(now)
        pendingMuteDisconnectIgnores += 1
        lastMuteDisconnectIgnoreArmMs = now
        Log.d("PttLiveKitManager", "[MuteDisconnectIgnore] armed pending=$pendingMuteDisconnectIgnores")
    }

    /**
     * True when a pending ignore was taken; more than 6 s after the last arm the count is already
     * zero.
     */
    internal fun consumeMuteDisconnectIgnore(): Boolean {
        expireStaleMuteDisconnectIgnores(System.currentTimeMillis())
        if (pendingMuteDisconnectIgnores <= 0) return false
        pendingMuteDisconnectIgnores -= 1
        Log.d("PttLiveKitManager", "[MuteDisconnectIgnore] consumed pending=$pendingMuteDisconnectIgnores")
        return true
    }

    private fun expireStaleMuteDisconnectIgnores(now: Long) {
        if (pendingMuteDisconnectIgnores <= 0) return
        // Within 6 s of the last arm nothing expires, however many are pending.
        if (now - lastMuteDisconnectIgnoreArmMs <= MUTE_DISCONNECT_IGNORE_TIMEOUT_MS) return
        Log.w(
            "PttLiveKitManager",
            "[MuteDisconnectIgnore] expired stale pending=$pendingMuteDisconnectIgnores",
        )
        pendingMuteDisconnectIgnores = 0
    }

    /**
     * Skipped during direct-call isolation unless a fresh room is demanded. A running job is kept
     * when an attempt is in flight or the request has a delay; only an immediate request replaces
     * a job still waiting: a 2 000 ms watchdog followed by a 0 ms request restarts it at once, a
     * second 2 000 ms request is dropped.
     */
    internal fun scheduleNetworkRecovery(delayMs: Long = 2000L) {
        if (directCallVoiceIsolation && !forceReconnectOnRecovery) {
            Log.d("PttLiveKitManager", "[DirectCallIsolation] skip source channel network recovery delayMs=$delayMs")
            return
        }
        val active = networkRecoveryJob
        if (active?.isActive == true) {
            if (networkRecoveryAttemptInFlight || networkRecoveryReconnectInFlight || delayMs != 0L) {
                Log.d(
                    "PttLiveKitManager",
                    "[NetSwitch] recovery watchdog already active; skip duplicate schedule delayMs=$delayMs" +
                        " attemptInFlight=$networkRecoveryAttemptInFlight reconnectInFlight=$networkRecoveryReconnectInFlight",
                )
                return
            }
            // An immediate request replaces a watchdog that is still waiting out its delay.
            Log.d("PttLiveKitManager", "[NetSwitch] accelerating delayed recovery watchdog")
            networkRecoveryJob?.cancel()
        }
        // The watchdog receives this job's own scope.
        networkRecoveryJob = scope.launch {
            networkRecoveryWatchdog(this, delayMs)
        }
    }

    /**
     * On failure, with the same room still current, it falls back to armForegroundRecovery; no
     * target or a stale one does nothing.
     */
    private fun probeConnectedRoomAfterNetworkAvailable(reason: String) {
        scope.launch {
            val currentTarget = captureRoomProbeTarget() ?: return@launch
            val ok = ReliableProbePolicy.succeedsWithin(2, NETWORK_AVAILABLE_PROBE_DELAY_MS) {
                probeHealthyAfterNetworkAvailable(currentTarget, reason, it)
            }
            if (!ok && isCurrentRoomProbeTarget(currentTarget)) {
                Log.w("PttLiveKitManager", "[NetSwitch] connected room probe failed after network available, forcing recovery")
                armForegroundRecovery("${reason}_probe_failed")
            }
        }
    }

    internal fun notifyReconnectedOnce(reason: String) {
        val now = System.currentTimeMillis()
        // Two calls 3 s apart notify once; 6 s apart, twice.
        if (now - lastNetworkRecoveredToneMs < NETWORK_RECOVERED_TONE_COOLDOWN_MS) {
            Log.d("PttLiveKitManager", "[NetSwitch] suppress duplicate reconnected tone reason=$reason")
            return
        }
        lastNetworkRecoveredToneMs = now
        onReconnected?.invoke()
    }

    /**
     * Attempt is clamped to 1..6: 1 gives 3 000, 2 gives 6 000, 3 gives 12 000 capped to 15 000; 0
     * is treated as 1 and 10 as 6 (96 000, capped to 15 000).
     */
    internal fun networkRecoveryRetryDelayMs(attempt: Int): Long =
        (NETWORK_RECOVERY_RETRY_MS * (1L shl (attempt.coerceIn(1, 6) - 1))).coerceAtMost(
            NETWORK_RECOVERY_MAX_DELAY_MS,
        )

    internal fun refreshRemoteParticipantCount(reason: String) {
        _remoteParticipantCount.value = room?.remoteParticipants?.size ?: 0
        Log.d("PttLiveKitManager", "[Participants] refresh reason=$reason count=${_remoteParticipantCount.value}")
    }

    /**
     * Null when connection is required but missing, or when the room has no generation or not the
     * active one.
     */
    internal fun captureRoomProbeTarget(requireConnected: Boolean = true): RoomProbeTarget? {
        if (requireConnected && _connectionState.value != ConnState.CONNECTED) return null
        val target = room ?: return null
        val generation = roomGenerations[target] ?: return null
        return if (generation == activeRoomGeneration) {
            RoomProbeTarget(
                room = target,
                generation = generation,
                lifecycleEpoch = roomProbeLifecycleEpoch.get(),
            )
        } else {
            null
        }
    }

    /**
     * All must match: for a target captured at generation 5, a closeRoom bump of the epoch or a
     * new room at generation 6 both make it stale.
     */
    internal fun isCurrentRoomProbeTarget(
        target: RoomProbeTarget,
        requireConnected: Boolean = true,
    ): Boolean =
        room === target.room &&
            roomGenerations[target.room] == target.generation &&
            activeRoomGeneration == target.generation &&
            roomProbeLifecycleEpoch.get() == target.lifecycleEpoch &&
            (!requireConnected || _connectionState.value == ConnState.CONNECTED)

    private suspend fun probeConnectedRoomHealth(reason: String): Boolean =
        probeConnectedRoomHealthOutcome(reason) == RoomHealthProbeOutcome.HEALTHY

    internal suspend fun probeConnectedRoomHealthOutcome(reason: String): RoomHealthProbeOutcome {
        val target = captureRoomProbeTarget(requireConnected = false)
            ?: return RoomHealthProbeOutcome.UNHEALTHY
        val ok = probeConnectedRoomHealth(target, reason)
        // A room replaced during the probe gives STALE rather than a verdict.
        if (!isCurrentRoomProbeTarget(target, requireConnected = false)) {
            Log.d("PttLiveKitManager", "[RoomHealthProbe] ignore stale watchdog result reason=$reason")
            return RoomHealthProbeOutcome.STALE
        }
        return if (ok) RoomHealthProbeOutcome.HEALTHY else RoomHealthProbeOutcome.UNHEALTHY
    }

    /**
     * Cancellation is rethrown; any other failure, including a timed-out send, is false.
     */
    internal suspend fun probeConnectedRoomHealth(
        target: RoomProbeTarget,
        reason: String,
    ): Boolean =
        runCatching {
            // A one-byte packet on the reliable data channel serves as the health probe.
            val payload = byteArrayOf(0x7e)
            if (!publishReliableDataBounded(target.room, payload, reason)) {
                error("reliable data probe timed out or failed")
            }
            Log.d("PttLiveKitManager", "[RoomHealthProbe] reliable data channel ok reason=$reason")
            true
        }.getOrElse { err ->
            if (err is CancellationException) throw err
            Log.w(
                "PttLiveKitManager",
                "[RoomHealthProbe] reliable data channel failed reason=$reason: ${err.message}",
            )
            false
        }

    private val dataPacketListeners = PersistentRegistry<(DataPacketEvent) -> Unit>()

    fun addDataPacketListener(owner: LifecycleOwner, listener: (DataPacketEvent) -> Unit) {
        dataPacketListeners.add(owner, listener)
    }
    fun removeDataPacketListener(owner: Any) = dataPacketListeners.removeAllFor(owner)

    /**
     * Drop-oldest with 64 extra slots, so tryEmit always succeeds and a burst loses its oldest
     * messages.
     */
    private val handshakeMessages =
        MutableSharedFlow<HandshakeMessageEvent>(
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    /**
     * The transport reads the room lazily and is given target checks that require CONNECTED.
     */
    private val reliableTransport = ReliableLiveKitDataTransport(
        resolveRoom = { room },
        captureProbeTarget = { captureRoomProbeTarget(requireConnected = true) },
        isCurrentProbeTarget = { target -> isCurrentRoomProbeTarget(target, requireConnected = true) },
        diagnosticRingBuffer = diagnosticRingBuffer,
        scope = scope,
    )

    /**
     * Channel status goes out through the fire-and-forget bounded publish to whatever room is
     * current.
     */
    private val connectLogger =
        LiveKitConnectLogger(
            context = context,
            scope = scope,
            resolveRoom = { room },
            publishChannelStatus = { status -> publishReliableDataAsyncBounded(status, "channel_status") },
        )

    /**
     * Critical and log-upload sends use the same bounded asynchronous publish as ordinary ones.
     */
    private val voiceReceiverHandler = LiveKitVoiceReceiverHandler(
        scope = scope,
        context = context,
        diagnosticRingBuffer = diagnosticRingBuffer,
        voiceReceiverController = voiceReceiverController,
        publishReliableData = { bytes, reason -> publishReliableDataAsyncBounded(bytes, reason) },
        publishReliableSuspendData = { bytes, reason -> publishReliableDataBounded(bytes, reason) },
        publishReliableDataCritical = { bytes, reason -> publishReliableDataCriticalAsyncBounded(bytes, reason) },
        publishLogUpload = { request, reason -> publishLogUploadReliable(request, reason) },
        channelId = { connectLogger.channelId },
    )

    /**
     * Receives state and callbacks rather than the manager; clearRoomReference, dropRoomGeneration
     * and bumpLifecycleEpoch let it invalidate a room the way closeRoom does, and its recovery
     * hook cancels any watchdog before setting RECONNECTING.
     */
    private val lifecycleHandler = LiveKitRoomLifecycleHandler(
        scope = scope,
        context = context,
        diagnosticRingBuffer = diagnosticRingBuffer,
        connectionState = _connectionState,
        remoteParticipantCount = _remoteParticipantCount,
        rttState = _currentRttMs,
        dataPacketEvents = _dataPacketEvents,
        resolveRoom = { room },
        clearRoomReference = { room = null },
        dropRoomGeneration = { r -> roomGenerations.remove(r) },
        bumpLifecycleEpoch = { roomProbeLifecycleEpoch.incrementAndGet() },
        connectedRoomTarget = { captureRoomProbeTarget(requireConnected = false) },
        connectAllPunActive = connectLogger::isAllPun,
        stopRttPoller = ::stopRttPoller,
        scheduleNetworkRecovery = ::scheduleNetworkRecovery,
        probeConnectedRoomAfterNetworkAvailable = ::probeConnectedRoomAfterNetworkAvailable,
        refreshParticipantCount = ::refreshRemoteParticipantCount,
        probeRoomHealthOutcome = { reason -> probeConnectedRoomHealthOutcome(reason) },
        forceReconnectOnRecovery = { reason -> forceReconnectOnRecovery = true },
        networkRecoveryJobActive = { networkRecoveryJob?.isActive == true },
        setReconnectingForRecovery = {
            networkRecoveryJob?.cancel()
            networkRecoveryJob = null
            _connectionState.value = ConnState.RECONNECTING
        },
        reconnectLoop = ::reconnectLoop,
        consumeMuteDisconnectIgnore = { consumeMuteDisconnectIgnore() },
        muteDisconnectIgnoreTimeoutMillis = MUTE_DISCONNECT_IGNORE_TIMEOUT_MS,
    )

    private fun bindRoom(newRoom: Room) {
        lifecycleHandler.bindRoom(
            newRoom = newRoom,
            voiceReceiverHandler = voiceReceiverHandler,
            rttPollerSetter = { job -> rttPollerJob = job },
            probeConnectedRoomHealth = ::probeConnectedRoomHealth,
        )
        roomGenerations[newRoom] = activeRoomGeneration
    }

    /**
     * Level is null when the battery service is unavailable.
     */
    private fun logBattery(reason: String) {
        val battery = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val level = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        Log.i(TAG, "[Battery] reason=$reason level=$level charging=${battery?.isCharging}")
    }

    // The helpers' sends go to whatever room is current, bounded like the probes.
    private suspend fun publishReliableDataBounded(payload: ByteArray, reason: String): Boolean {
        // No room counts as a failed send.
        val currentRoom = room ?: return false
        return publishReliableDataBounded(currentRoom, payload, reason)
    }

    private fun publishReliableDataAsyncBounded(payload: ByteArray, reason: String) {
        scope.launch { publishReliableDataBounded(payload, reason) }
    }

    private fun publishReliableDataCriticalAsyncBounded(payload: ByteArray, reason: String) =
        publishReliableDataAsyncBounded(payload, reason)

    private fun publishLogUploadReliable(request: ByteArray, reason: String) =
        publishReliableDataAsyncBounded(request, reason)

    /**
     * Runs the watchdog in the caller's coroutine with the manager's scope, not as
     * networkRecoveryJob.
     */
    private suspend fun reconnectLoop(delayMs: Long) = networkRecoveryWatchdog(scope, delayMs)

    // ── Callback (external event/state notification) ─────────────────────────
    var onDisconnectedCallback: ((reasonCode: Int) -> Unit)? = null
    var onChannelForceDisconnectedCallback: (() -> Unit)? = null
    var onChannelOfflineCallback: (() -> Unit)? = null

    init {
        handshakeMessages.onEach { event ->
            when (event.message) {
                is HandshakeMessage.Status -> {
                    handshakeMessages.tryEmit(event)
                }
                is HandshakeMessage.Notify -> {
                    Log.d(
                        "PttLiveKitManager",
                        "[HandshakeNotify] reason=${event.message.reason} disconnectReason=${event.message.disconnectReason}",
                    )
                    // Any remote participant whose sid or identity equals the sender is
                    // unsubscribed from locally.
                    val participants = room?.remoteParticipants?.values?.toList().orEmpty()
                    participants
                        .filter { participant ->
                            participant.sid.value == event.senderSid || participant.identity?.value == event.senderSid
                        }
                        .forEach { participant ->
                            Log.i("PttLiveKitManager", "[HandshakeNotify] disconnecting sender=${event.senderSid} reason=${event.message.reason}")
                            (room?.localParticipant as? io.livekit.android.room.participant.LocalParticipant)?.removeSubscribedParticipant(participant)
                        }
                }
                is HandshakeMessage.E2eKey -> Unit
            }
        }.launchIn(scope)
    }

    internal suspend fun publishReliableDataBounded(
        currentRoom: Room,
        payload: ByteArray,
        reason: String
    ): Boolean {
        // runCatching inside the timeout turns a thrown publish into a failed Result; a send still
        // running after 3 s, or one that throws, ends as false.
        val publishResult = withTimeoutOrNull(RELIABLE_DATA_PUBLISH_TIMEOUT_MS) {
            runCatching { currentRoom.localParticipant.publishData(payload, DataPublishReliability.RELIABLE) }
        }
        if (publishResult == null) {
            Log.w(TAG, "[ReliableDataProbe] publish timed out reason=$reason timeoutMs=$RELIABLE_DATA_PUBLISH_TIMEOUT_MS")
            return false
        }
        publishResult.exceptionOrNull()?.let { error ->
            Log.w(TAG, "[ReliableDataProbe] publish failed reason=$reason: ${error.message}")
        }
        return publishResult.isSuccess
    }

    // Prefers a fresh token from the foreground provider, then a speaker token for the
    // active group, and falls back to the last token used to connect.
    internal suspend fun resolveRecoveryToken(): String? {
        // A throwing or blank provider result falls through to the next source; a usable token is
        // cached in lastConnectToken.
        runCatching { foregroundRecoveryTokenProvider?.invoke() }
            .getOrElse { error ->
                Log.w(TAG, "[NetSwitch] fresh recovery token failed: ${error.message}")
                null
            }
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                lastConnectToken = token
                return token
            }

        val groupId = activeRoomGroupId
        // Without a group only the cached token remains.
        if (groupId.isNullOrBlank()) return lastConnectToken
        // A failed or blank speaker token falls back to the cached token.
        return runCatching { pttRepository.speakerToken(groupId) }
            .onSuccess {
                Log.d(TAG, "[NetSwitch] resolved application-scoped recovery token groupId=$groupId")
            }
            .onFailure { error ->
                Log.w(TAG, "[NetSwitch] application-scoped recovery token failed groupId=$groupId: ${error.message}")
            }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                lastConnectToken = token
                token
            }
            ?: lastConnectToken
    }

    /**
     * A remembered group reconnects as speaker, so the group survives the reconnect; without one
     * it joins as listener.
     */
    internal suspend fun reconnectActiveRoom(token: String, surfaceReconnect: Boolean) {
        val groupId = activeRoomGroupId
        if (groupId.isNullOrBlank()) {
            connectAsListener(token, surfaceConnecting = surfaceReconnect)
            return
        }
        connectAsSpeaker(token, groupId, surfaceConnecting = surfaceReconnect)
        Log.d(TAG, "[NetSwitch] restored active speaker room groupId=$groupId after recovery reconnect")
    }

    /**
     * A blank group, refused authorisation or isolation return at once; a ready room only gets its
     * keep-alives; otherwise one restore job runs at a time.
     */
    fun restoreRememberedRoomFromService(groupId: String, isAuthorized: () -> Boolean = { true }) {
        val targetGroupId = groupId.takeIf { it.isNotBlank() } ?: return
        if (!isAuthorized()) return
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] skip service restore groupId=$targetGroupId")
            return
        }
        if (isRoomReadyForPtt(targetGroupId)) {
            startRoomKeepAlive()
            startDataChannelKeepAlive()
            Log.d(TAG, "[ServiceRestore] already active groupId=$targetGroupId")
            return
        }
        if (serviceRestoreJob?.isActive == true) {
            Log.d(TAG, "[ServiceRestore] restore already running groupId=$targetGroupId")
            return
        }
        serviceRestoreJob = scope.launch {
            restoreRoomFromService(isAuthorized, this@PttLiveKitManager, targetGroupId)
        }
    }

    private fun isLocalDataPayloadSender(
        senderParticipant: Participant?,
        payloadIdentity: String?
    ): Boolean {
        val localIdentity = room?.localParticipant?.let { participantIdentityValue(it) }
        // Without a room nothing counts as local.
        if (localIdentity.isNullOrBlank()) return false
        val resolvedSender = senderParticipant?.let { participantIdentityValue(it) }
        // Either match suffices: sender identity or payload id equal to the local identity.
        return resolvedSender == localIdentity || payloadIdentity == localIdentity
    }

    suspend fun connectAsListener(
        token: String,
        surfaceConnecting: Boolean = true,
        preserveActiveGroupId: Boolean = false,
    ) {
        // Under the mutex: close the old room, create one with a fresh generation, observe its
        // events, connect, then publish it as [room]. Since room stays null until connect returns,
        // nothing uses a half-connected room; a failure undoes the new room's setup and rethrows.
        roomConnectionMutex.withLock {
        lastConnectToken = token
        // Closing first also waits 800 ms inside closeRoom before the new room is created.
        closeRoom(preserveActiveGroupId)
        if (surfaceConnecting) {
            _connectionState.value = ConnState.CONNECTING
        }
        var connectedRoom: Room? = null
        try {
            registerNetworkCallback()

            connectedRoom = LiveKit.create(
                appContext = context,
                options = RoomOptions(),
                overrides = buildOverrides(),
            )
            // The generation is recorded before connect so the event observer can tie events to
            // this room.
            val generation = nextRoomGeneration()
            roomGenerations[connectedRoom] = generation
            Log.d(
                TAG,
                "[AudioLifecycle] room_created generation=$generation roomId=${roomIdentity(
                    connectedRoom,
                )} audioHandlerId=${audioHandlerIdentity(connectedRoom)}",
            )
            // Observation starts before connect, so events raised during the connect call are
            // collected too.
            observeEvents(connectedRoom, generation)

            connectedRoom.connect(
                url = url,
                token = token,
                options = ConnectOptions(
                ),
            )

            // Room and active generation are set together, after which probe targets for this room
            // can be captured.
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
            // Recovery bookkeeping clears, but a running recovery job is not cancelled.
            clearNetworkRecovery(cancelRecoveryJob = false)
            updatePttReadyState()
            roomMemoryJanitor.start()
            startDataChannelKeepAlive()
            startRoomKeepAlive()
            _remoteParticipantCount.value = connectedRoom.remoteParticipants.size

            // The capture/publish default setters are applied reflectively so a missing SDK method only logs.
            runCatching {
                // If the method isn't found or throws, the room keeps the SDK's default capture
                // options; the publish defaults below work the same way.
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
                Log.d(TAG, "[audio] AudioPublishOptions applied: bitrate=64k DTX=true RED=false")
            }.onFailure { error ->
                Log.w(TAG, "[audio] setAudioTrackPublishDefaults reflect failed: ${error.message}")
            }

            // 15 minutes (900 000 ms) after connecting, a remote count still at 0 triggers a full
            // disconnect, which also clears the token and group.
            roomEmptyJob?.cancel()
            roomEmptyJob = scope.launch {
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
            // The new room may never have become [room]; room-wide keep-alives and counters are
            // reset only if it did.
            if (connectedRoom != null) {
                val generation = roomGenerations.remove(connectedRoom)
                eventsCollectorJob?.cancel()
                eventsCollectorJob = null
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
                // Disconnect and release are attempted on the failed room either way, each failure
                // only logged.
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
            // Unregistered on failure; the next connect registers it again.
            unregisterNetworkCallback()
            val failureReason = connectionFailureReason(e)
            // Surfaced connects show FAILED; silent ones, as from recovery, stay in RECONNECTING.
            _connectionState.value = if (surfaceConnecting) ConnState.FAILED else ConnState.RECONNECTING
            updatePttReadyState()
            _lastDisconnectReason.value = failureReason
            throw e
        }
        }
    }

    /**
     * 切换为 speaker：
     * - 打开扬声器
     * - 若 room 未连接则 connect
     * - 启用麦（setMicrophoneEnabled(true)）
     */
    suspend fun switchToSpeaker(token: String) {
        enableSpeakerphone()
        val existingRoom = room
        // Without a room it connects first, then enables the mic; both failure paths set FAILED,
        // report onAcquireFailed and rethrow.
        if (existingRoom == null) {
            _connectionState.value = ConnState.CONNECTING
            try {
                connectAsListener(token)
            } catch (e: Exception) {
                captureSpectrumAnalyser.setActive(false)
                localPttRouteLeaseActive = false
                Log.e("PttLiveKitManager", "[switchToSpeaker] connectAsListener fallback failed", e)
                _connectionState.value = ConnState.FAILED
                _lastDisconnectReason.value = e.message
                onAcquireFailed?.invoke(e.message ?: "acquire failed")
                throw e
            }
            try {
                val connectedRoom = room
                    ?: error("connectAsListener 后 room 仍 null")
                captureSpectrumAnalyser.setActive(true)
                connectedRoom.localParticipant.setMicrophoneEnabled(true)
                localPttRouteLeaseActive = true
                _connectionState.value = ConnState.CONNECTED
                applyPreferredAudioRoute("switch_to_speaker_fallback")
                startFgService()
            } catch (e: Exception) {
                captureSpectrumAnalyser.setActive(false)
                localPttRouteLeaseActive = false
                Log.e("PttLiveKitManager", "[switchToSpeaker] connectAsListener fallback failed", e)
                _connectionState.value = ConnState.FAILED
                _lastDisconnectReason.value = e.message
                onAcquireFailed?.invoke(e.message ?: "acquire failed")
                throw e
            }
            return
        }

        // With a room the mic is enabled directly, without the publication wait that unmuteMic
        // performs.
        try {
            captureSpectrumAnalyser.setActive(true)
            existingRoom.localParticipant.setMicrophoneEnabled(true)
            localPttRouteLeaseActive = true
            _connectionState.value = ConnState.CONNECTED
            _lastDisconnectReason.value = null
            updatePttReadyState()
            startDataChannelKeepAlive()
            applyPreferredAudioRoute("switch_to_speaker")
            startFgService()
        } catch (e: Exception) {
            captureSpectrumAnalyser.setActive(false)
            localPttRouteLeaseActive = false
            Log.e("PttLiveKitManager", "[switchToSpeaker] failed", e)
            _connectionState.value = ConnState.FAILED
            updatePttReadyState()
            _lastDisconnectReason.value = e.message
            onAcquireFailed?.invoke(e.message ?: "acquire failed")
            throw e
        }
    }

    /**
     * 切换为 listener：
     * - 禁麦（setMicrophoneEnabled(false)）
     * - 不断开 WebRTC（热启动）
     */
    suspend fun switchToListener(token: String) {
        val r = room
        if (r == null) {
            connectAsListener(token)
            return
        }

        // 禁麦失败不影响后续切换
        runCatching { r.localParticipant.setMicrophoneEnabled(false) }
        // The room stays connected; only the PTT lease and capture analysis end.
        localPttRouteLeaseActive = false
        captureSpectrumAnalyser.setActive(false)
        roomMemoryJanitor.nudgeSoon()
        // Keep-alive stays on, since the room remains connected for listening.
        startRoomKeepAlive()
        releaseAudioRouteIfIdle("switch_to_listener")
    }

    suspend fun disconnect() {
        // Recovery state and pending jobs go first, then token and group, keep-alives, analysers,
        // room, route and network callback, and finally all derived state back to IDLE.
        clearNetworkRecovery()
        speakerRouteRestoreJob?.cancel()
        speakerRouteRestoreJob = null
        serviceRestoreJob?.cancel()
        serviceRestoreJob = null
        // Clearing token and group leaves hasRecoveryToken true only if a token provider is still
        // set.
        lastConnectToken = null
        activeRoomGroupId = null
        localPttRouteLeaseActive = false
        stopRoomKeepAlive()
        stopDataChannelKeepAlive()
        captureSpectrumAnalyser.setActive(false)
        renderSpectrumAnalyser.setActive(false)
        roomMemoryJanitor.stop()
        closeRoom()
        releaseCurrentAudioRoute()
        unregisterNetworkCallback()
        roomEmptyJob?.cancel()
        roomEmptyJob = null
        prevSpeakers.clear()
        _rawRemoteSpeaker.value = null
        _currentRemoteLevel.value = 0f
        _currentLocalLevel.value = 0f
        _remoteParticipantCount.value = 0
        _connectionState.value = ConnState.IDLE
        updatePttReadyState()
    }

    /**
     * Each room gets the same analyser instances and the process-wide EGL base.
     */
    private fun buildOverrides(): LiveKitOverrides = LiveKitOverrides(
        audioOptions = AudioOptions(
            audioProcessorOptions = AudioProcessorOptions(
                capturePostProcessor = captureSpectrumAnalyser,
                renderPreProcessor = renderSpectrumAnalyser,
            ),
        ),
        eglBase = getOrCreateProcessEglBase(),
    )

    private fun getOrCreateProcessEglBase(): EglBase {
        synchronized(processEglBaseLock) {
            processEglBase?.let { return it }
            // Created once per process and reused by every room; a test factory, when set,
            // replaces EglBase.create().
            val created = processEglBaseFactoryForTest?.invoke() ?: EglBase.create()
            processEglBase = created
            Log.d("PttLiveKitManager", "[egl] process EGL base created for LiveKit room reuse")
            return created
        }
    }

    /**
     * An EGL failure anywhere in the cause chain gives egl_context_create_failed; otherwise the
     * message, or connect_failed when there is none.
     */
    internal fun connectionFailureReason(error: Throwable?): String {
        if (isEglContextCreationFailure(error)) {
            return "egl_context_create_failed"
        }
        return error?.message ?: "connect_failed"
    }

    /**
     * Walks the cause chain: a RuntimeException wrapping a GLException whose message mentions EGL
     * gives true.
     */
    internal fun isEglContextCreationFailure(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val message = current.message.orEmpty()
            if (message.contains("Failed to create EGL context", ignoreCase = true)) {
                return true
            }
            val name = current.javaClass.name
            if (name.contains("GLException") && message.contains("EGL", ignoreCase = true)) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Cancels the scope for good, so the manager can't launch work afterwards.
     */
    internal fun cleanupForTest() {
        scope.cancel()
        synchronized(processEglBaseLock) {
            processEglBase?.release()
            processEglBase = null
            processEglBaseFactoryForTest = null
        }
    }

    /** 辅助：开关本地麦克风；无 room 时直接返回。 */
    suspend fun setMicrophoneEnabledSuspend(enabled: Boolean) {
        val r = room ?: return
        r.localParticipant.setMicrophoneEnabled(enabled)
    }

    private suspend fun closeRoom(preserveActiveGroupId: Boolean = false) {
        // Bumped first, so every probe target captured earlier is stale before anything else
        // changes.
        roomProbeLifecycleEpoch.incrementAndGet()
        clearRemoteEmergencyState("close_room")
        if (!preserveActiveGroupId) {
            activeRoomGroupId = null
        }
        roomMemoryJanitor.stop()
        speakerRouteRestoreJob?.cancel()
        speakerRouteRestoreJob = null
        eventsCollectorJob?.cancel()
        eventsCollectorJob = null
        foregroundProbeGeneration.incrementAndGet()
        foregroundProbeJob?.cancel()
        foregroundProbeJob = null
        stopRttPoller()
        // Everything above runs even when no room exists.
        val r = room ?: return
        val generation = roomGenerations[r] ?: activeRoomGeneration
        Log.d(
            "PttLiveKitManager",
            "[AudioLifecycle] room_disconnect_started generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
        )
        // Wait briefly for the room's Disconnected event before releasing it.
        val disconnectResult = CompletableDeferred<Unit>()
        val disconnectMonitor = scope.launch {
            runCatching {
                r.events.collect { event ->
                    if (event is RoomEvent.Disconnected) {
                        disconnectResult.complete(Unit)
                    }
                }
            }
        }
        // Errors from disconnect and from the wait are swallowed; release happens regardless.
        runCatching {
            r.disconnect()
        }
        runCatching {
            // The Disconnected event is awaited for at most 1 500 ms; a timeout just continues.
            withTimeout(1500) {
                disconnectResult.await()
            }
        }
        disconnectMonitor.cancel()
        Log.d(
            "PttLiveKitManager",
            "[AudioLifecycle] room_disconnect_completed generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
        )
        Log.d(
            "PttLiveKitManager",
            "[AudioLifecycle] room_release_started generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
        )
        runCatching {
            r.release()
        }.onSuccess {
            Log.d(
                "PttLiveKitManager",
                "[AudioLifecycle] room_release_completed generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
            )
        }.onFailure { e ->
            Log.e(
                "PttLiveKitManager",
                "[AudioLifecycle] room_release_failed generation=$generation roomId=${roomIdentity(r)} error=${e.message}",
                e,
            )
        }
        // The room is forgotten only after release, then readiness drops.
        roomGenerations.remove(r)
        room = null
        activeRoomGeneration = 0L
        updatePttReadyState()
        Log.d("PttLiveKitManager", "[closeRoom] waiting 800ms for LiveKit identity release")
        kotlinx.coroutines.delay(800)
    }

    /** Enable speakerphone output. */
    fun enableSpeakerphone() {
        setAudioRoutePreference(AudioRoutePreference.SPEAKER)
    }

    /** Disable speakerphone output (earpiece mode). */
    fun disableSpeakerphone() {
        setAudioRoutePreference(AudioRoutePreference.EARPIECE)
    }

    fun setAudioRoutePreference(preference: AudioRoutePreference) {
        audioRoutePreference = preference
        // The preference is always stored but applied only while audio is active; otherwise the
        // route is released.
        if (shouldHoldAudioRouteForActiveAudio()) {
            applyPreferredAudioRoute("preference_changed")
            installPreferredAudioRouteGuard()
        } else {
            releaseCurrentAudioRoute()
        }
    }

    /** Re-apply the current route preference while audio is active; otherwise release the route. */
    fun restorePreferredAudioRoute(reason: String) {
        if (!shouldHoldAudioRouteForActiveAudio()) {
            releaseCurrentAudioRoute()
            Log.d(
                "PttLiveKitManager",
                "[audio-route] skip preferred route restore while idle reason=$reason",
            )
            return
        }
        applyPreferredAudioRoute(reason)
        installPreferredAudioRouteGuard()
    }

    fun isSpeakerphoneOn(): Boolean = speakerphoneEnabled

    /**
     * Foreground restores the route when recovery is pending, the room isn't connected, or audio
     * is active.
     */
    private fun shouldRestoreAudioRouteOnForeground(): Boolean {
        return networkRecoveryArmed ||
            forceReconnectOnRecovery ||
            _connectionState.value != ConnState.CONNECTED ||
            shouldHoldAudioRouteForActiveAudio()
    }

    /**
     * Audio counts as active when the local PTT lease is held, a remote speaker or busy flag is
     * set, or either level exceeds 0.001.
     */
    private fun shouldHoldAudioRouteForActiveAudio(): Boolean {
        return localPttRouteLeaseActive ||
            !_rawRemoteSpeaker.value.isNullOrBlank() ||
            _remoteBusy.value ||
            _currentRemoteLevel.value > 0.001f ||
            _currentLocalLevel.value > 0.001f
    }

    private fun audioRouteDiagnostics(): String {
        val audioMode = runCatching {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        }.getOrDefault("unknown")
        return "directCallIsolation=$directCallVoiceIsolation routeLease=$audioRouteLeaseActive " +
            "audioMode=$audioMode speakerphone=$speakerphoneEnabled localPtt=$localPttRouteLeaseActive " +
            "remoteSpeakerActive=${!_rawRemoteSpeaker.value.isNullOrBlank()} remoteBusy=${_remoteBusy.value} " +
            "remoteLevel=${_currentRemoteLevel.value} localLevel=${_currentLocalLevel.value}"
    }

    /**
     * Without a held lease there is nothing to release; with one, the idle test is the inverse of
     * shouldHoldAudioRouteForActiveAudio.
     */
    private fun releaseAudioRouteIfIdle(reason: String) {
        if (!audioRouteLeaseActive) {
            Log.d("PttLiveKitManager", "[audio-route] no route lease reason=$reason ${audioRouteDiagnostics()}")
            return
        }
        if (
            !localPttRouteLeaseActive &&
            _rawRemoteSpeaker.value.isNullOrBlank() &&
            !_remoteBusy.value &&
            _currentRemoteLevel.value <= 0.001f &&
            _currentLocalLevel.value <= 0.001f
        ) {
            Log.d("PttLiveKitManager", "[audio-route] release idle route lease reason=$reason ${audioRouteDiagnostics()}")
            releaseCurrentAudioRoute()
            return
        }
        Log.d("PttLiveKitManager", "[audio-route] keep route lease reason=$reason ${audioRouteDiagnostics()}")
    }

    private fun applyPreferredAudioRoute(reason: String) {
        // The lease is marked first, even for SYSTEM_AUTO, which leaves routing to the system.
        audioRouteLeaseActive = true
        when (audioRoutePreference) {
            AudioRoutePreference.DEFAULT_SPEAKER -> selectExternalAudioOutput(reason)
            AudioRoutePreference.SPEAKER -> selectSpeakerphone(reason)
            AudioRoutePreference.EARPIECE -> selectEarpiece(reason)
            AudioRoutePreference.SYSTEM_AUTO -> {
                speakerphoneEnabled = false
                Log.d("PttLiveKitManager", "[audio-route] system auto route reason=$reason")
            }
        }
    }

    internal fun releaseCurrentAudioRoute() {
        audioRouteLeaseActive = false
        speakerphoneEnabled = false
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // API 31+ also clears the communication device; failures are logged, and the flags
            // above are cleared regardless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            am.mode = AudioManager.MODE_NORMAL
        }.onFailure { e ->
            Log.w("PttLiveKitManager", "[audio-route] release route failed: ${e.message}")
        }
        Log.d(
            "PttLiveKitManager",
            "[audio-route] released current route " +
                "preference=${audioRoutePreference} ${audioRouteDiagnostics()}",
        )
    }

    private fun hasExternalAudioOutput(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return preferredExternalAudioDevice(am) != null
    }

    private fun selectExternalAudioOutput(reason: String) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val externalDevice = preferredExternalAudioDevice(am)
        // No external device falls back to the speakerphone.
        if (externalDevice == null) {
            Log.d(
                "PttLiveKitManager",
                "[audio-route] no external output, fallback speaker reason=$reason preference=${audioRoutePreference}",
            )
            selectSpeakerphone(reason)
            return
        }

        // API 31+ uses setCommunicationDevice; older releases turn the speaker off and start SCO
        // only for a Bluetooth SCO device.
        val selected = runCatching {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            speakerphoneEnabled = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val ok = am.setCommunicationDevice(externalDevice)
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] selected external device via setCommunicationDevice " +
                        "type=${externalDevice.type} ok=$ok reason=$reason",
                )
                if (ok) {
                    verifyCommunicationDeviceSelected(am, externalDevice, reason)
                }
                ok
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
                if (externalDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    @Suppress("DEPRECATION")
                    am.startBluetoothSco()
                    @Suppress("DEPRECATION")
                    am.isBluetoothScoOn = true
                }
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] selected external device via legacy AudioManager " +
                        "type=${externalDevice.type} reason=$reason",
                )
                true
            }
        }.getOrElse { false }

        // A false result or an exception falls back to the speakerphone.
        if (!selected) {
            Log.w(
                "PttLiveKitManager",
                "[audio-route] external route select failed, fallback speaker reason=$reason " +
                    "type=${externalDevice.type}",
            )
            selectSpeakerphone(reason)
        }
    }

    private fun verifyCommunicationDeviceSelected(
        am: AudioManager,
        requestedDevice: AudioDeviceInfo,
        reason: String,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val selected = am.communicationDevice
        val requestedType = requestedDevice.type
        val selectedType = selected?.type
        // Devices are compared by id, so another device of the same type counts as a mismatch.
        val matched = selected?.id == requestedDevice.id
        Log.d(
            "PttLiveKitManager",
            "[audio-route] communication device requested=$requestedType selected=$selectedType " +
                "matched=$matched reason=$reason",
        )
        // Checks again after 250 ms and logs only; routing is not changed.
        scope.launch {
            kotlinx.coroutines.delay(250)
            runCatching {
                val laterSelected = am.communicationDevice
                val stillSelected = laterSelected?.id == requestedDevice.id
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] communication device verify after_delay " +
                        "requested=${requestedDevice.type} selected=${laterSelected?.type} " +
                        "matched=$stillSelected reason=$reason",
                )
            }.onFailure { e ->
                Log.w("PttLiveKitManager", "[audio-route] communication device verify failed: ${e.message}")
            }
        }
    }

    private fun preferredExternalAudioDevice(am: AudioManager): AudioDeviceInfo? {
        // API 31+ lists communication devices; older releases list all outputs.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.availableCommunicationDevices
        } else {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        // Priority: BLE headset > BT SCO > wired headset > USB headset. Return null if none is available.
        val preferredTypes = listOf(
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        // Example: wired headset and Bluetooth SCO both present gives SCO (index 1 beats 2); none
        // gives null.
        return devices
            .filter { it.type in preferredTypes }
            .minByOrNull { preferredTypes.indexOf(it.type) }
    }

    private fun selectSpeakerphone(reason: String) {
        var sdkSpeakerSuccess = false
        // AudioSwitch is tried first by reflection, but the AudioManager path below runs in every
        // case, so both layers end on the speaker.
        room?.audioHandler?.let { handler ->
            try {
                val audioDeviceClass = Class.forName("com.twilio.audioswitch.AudioDevice")
                val selectMethod = handler.javaClass.getMethod("selectDevice", audioDeviceClass)
                val speakerphone = Class.forName("com.twilio.audioswitch.AudioDevice\$Speakerphone")
                    .getDeclaredConstructor().newInstance()
                selectMethod.invoke(handler, speakerphone)
                sdkSpeakerSuccess = true
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] selected Speakerphone via AudioSwitchHandler reason=$reason preference=$audioRoutePreference",
                )
            } catch (t: Throwable) {
                Log.w(
                    "PttLiveKitManager",
                    "[speaker] reflection failed, fallback to setSpeakerphoneOn",
                )
            }
        }
        forceAndroidSpeakerphone(reason)
        if (sdkSpeakerSuccess) {
            Log.d(
                "PttLiveKitManager",
                "[audio-route] AudioSwitch + AudioManager speaker aligned reason=$reason",
            )
        }
    }

    private fun forceAndroidSpeakerphone(reason: String) {
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
            speakerphoneEnabled = true
            Log.d(
                "PttLiveKitManager",
                "[audio-route] selected Speakerphone via AudioManager reason=$reason",
            )
        }.onFailure { t ->
            // First attempt failed: wait, retry once, and if it still fails
            // give up with a log.
            Log.w(
                "PttLiveKitManager",
                "[speaker] setSpeakerphoneOn 1st try failed, retry after ${setSpeakerphoneOnRetryMs}ms",
                t,
            )
            runCatching {
                // One retry after 200 ms; Thread.sleep blocks the calling thread for that time.
                Thread.sleep(setSpeakerphoneOnRetryMs)
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
                speakerphoneEnabled = true
                Log.d("PttLiveKitManager", "[speaker] retry succeeded")
            }.onFailure { retryErr ->
                Log.e(
                    "PttLiveKitManager",
                    "[speaker] retry failed, give up (-2 error 频率可能增长)",
                    retryErr,
                )
            }
        }
    }

    private fun selectEarpiece(reason: String) {
        var sdkEarpieceSuccess = false
        room?.audioHandler?.let { handler ->
            try {
                val audioDeviceClass = Class.forName("com.twilio.audioswitch.AudioDevice")
                val selectMethod = handler.javaClass.getMethod("selectDevice", audioDeviceClass)
                val earpiece = Class.forName("com.twilio.audioswitch.AudioDevice\$Earpiece")
                    .getDeclaredConstructor().newInstance()
                selectMethod.invoke(handler, earpiece)
                sdkEarpieceSuccess = true
            } catch (t: Throwable) {
                // Fall back silently to AudioManager below
            }
        }
        // AudioManager is only touched when the AudioSwitch selection failed.
        if (sdkEarpieceSuccess) {
            speakerphoneEnabled = false
            Log.d(
                "PttLiveKitManager",
                "[audio-route] selected Earpiece via AudioSwitchHandler reason=$reason",
            )
            return
        }
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
            speakerphoneEnabled = false
            Log.d(
                "PttLiveKitManager",
                "[audio-route] selected Earpiece via AudioManager reason=$reason",
            )
        }.onFailure { t ->
            Log.w(
                "PttLiveKitManager",
                "[audio-route] earpiece select failed reason=$reason: ${t.message}",
            )
        }
    }

    private fun shouldGuardSpeakerRoute(): Boolean {
        // Guarding applies only with a held lease; DEFAULT_SPEAKER is guarded only while no
        // external output exists.
        if (!audioRouteLeaseActive) return false
        return when (audioRoutePreference) {
            AudioRoutePreference.DEFAULT_SPEAKER -> !hasExternalAudioOutput()
            AudioRoutePreference.SPEAKER -> true
            AudioRoutePreference.EARPIECE,
            AudioRoutePreference.SYSTEM_AUTO -> false
        }
    }

    // Re-asserts the preferred route immediately and again at 300 ms, 1 s and 3 s
    // while audio is active; releases the route once it no longer needs holding.
    internal fun scheduleAudioRouteRestore(reason: String) {
        // Each call cancels the previous timeline, so only the latest reason's re-asserts run.
        speakerRouteRestoreJob?.cancel()
        val diagnostics = audioRouteDiagnostics()
        Log.d(
            "PttLiveKitManager",
            "[audio-route-restore] schedule reason=$reason preference=$audioRoutePreference $diagnostics",
        )
        // While idle the route is released instead of held.
        if (!shouldHoldAudioRouteForActiveAudio()) {
            releaseCurrentAudioRoute()
            Log.d(
                "PttLiveKitManager",
                "[audio-route-restore] skip while idle reason=$reason ${audioRouteDiagnostics()}",
            )
            return
        }
        applyPreferredAudioRoute(reason)
        installPreferredAudioRouteGuard()
        // Each step rechecks activity, so speech that ends midway releases the route instead of
        // re-applying it.
        speakerRouteRestoreJob = scope.launch {
            delay(300)
            if (!shouldHoldAudioRouteForActiveAudio()) {
                releaseCurrentAudioRoute()
                return@launch
            }
            applyPreferredAudioRoute("${reason}_300ms")
            installPreferredAudioRouteGuard()
            delay(700)
            if (!shouldHoldAudioRouteForActiveAudio()) {
                releaseCurrentAudioRoute()
                return@launch
            }
            applyPreferredAudioRoute("${reason}_1000ms")
            installPreferredAudioRouteGuard()
            delay(2000)
            if (!shouldHoldAudioRouteForActiveAudio()) {
                releaseCurrentAudioRoute()
                return@launch
            }
            applyPreferredAudioRoute("${reason}_3000ms")
            installPreferredAudioRouteGuard()
        }
    }

    // Installs an AudioSwitch device-change listener via reflection; when the
    // selected device drifts away from Speakerphone, the preferred route is re-applied.
    private fun installPreferredAudioRouteGuard() {
        // Only routes that need guarding, with a room audio handler, get a listener.
        if (!shouldGuardSpeakerRoute()) return
        val handler = room?.audioHandler ?: return
        try {
            val listener = Proxy.newProxyInstance(
                handler.javaClass.classLoader,
                arrayOf(Function2::class.java),
            ) { _, method, args ->
                if (method.name == "invoke" && args != null && args.size >= 2) {
                    // The second argument is taken as the newly selected device; a class name
                    // other than Speakerphone re-applies the preference while guarding is still
                    // wanted.
                    val newDevice = args[1]
                    val deviceClass = newDevice?.javaClass?.simpleName
                    val isSpeakerphone = deviceClass == "Speakerphone"
                    if (!isSpeakerphone && shouldGuardSpeakerRoute()) {
                        Log.d(
                            "PttLiveKitManager",
                            "[audio-route-guard] device changed to $deviceClass, restoring preferred speaker route",
                        )
                        runCatching {
                            applyPreferredAudioRoute("device_changed")
                        }
                    }
                }
                null
            }
            // Any failure to find or call the setter is logged and the guard is skipped.
            val setListenerMethod = handler.javaClass.getMethod(
                "setAudioDeviceChangeListener",
                Function2::class.java,
            )
            setListenerMethod.invoke(handler, listener)
            Log.d("PttLiveKitManager", "[audio-route-guard] installed via 2.26.0 reflection")
        } catch (e: Exception) {
            // Non-fatal: guard is best-effort.
            Log.w("PttLiveKitManager", "[audio-route-guard] install failed (non-fatal): ${e.message}")
        }
    }

    internal fun clearRemoteSpeakingState(
        clearRawSpeaker: Boolean,
        immediateVisibleClear: Boolean = false,
    ) {
        // Callers can keep the raw speaker while clearing levels and the busy flag.
        if (clearRawSpeaker) {
            _rawRemoteSpeaker.value = null
        }
        // Cancels the delayed clear and blanks the display now.
        if (immediateVisibleClear) speakerClearJob?.cancel().also { speakerClearJob = null }
        if (immediateVisibleClear) _currentRemoteSpeaker.value = null
        _currentRemoteLevel.value = 0f
        _remoteBusy.value = false
        // Stop analyser polling while idle.
        renderSpectrumAnalyser.setActive(false)
        // Diff-fallback: clear previous-speakers snapshot too.
        prevSpeakers.clear()
        roomMemoryJanitor.nudgeSoon()
        // Releases the route only when nothing else still holds audio active.
        releaseAudioRouteIfIdle("remote_speaking_clear")
    }

    private fun applyRemoteAudioVolume(reason: String) {
        val volume = if (remoteAudioMuted) 0.0 else 1.0
        // Only participants already in the room are adjusted.
        val remotes = room?.remoteParticipants?.values?.toList().orEmpty()
        remotes.forEach { participant ->
            participant.audioTrackPublications.forEach { (_, track) ->
                (track as? RemoteAudioTrack)?.setVolume(volume)
            }
        }
        Log.d(
            "PttLiveKitManager",
            "[remote-audio-volume] muted=$remoteAudioMuted volume=$volume reason=$reason remotes=${remotes.size}",
        )
    }

    private fun participantIdentityValue(participant: Participant): String =
        runCatching { participant.identity?.value }.getOrNull() ?: "unknown"

    internal fun isRecoverableConnectFailure(message: String?): Boolean {
        // Messages about forbidden access, permission or membership are not recoverable; any other
        // message, null included, is.
        val normalized = (message ?: "").lowercase()
        return listOf(
            "forbidden",
            "permission",
            "not member",
            "not a member",
        ).none { normalized.contains(it) }
    }

    internal fun handleActiveSpeakersChanged(speakers: List<Participant>, remoteRoomCount: Int) {
        val remoteSpeakers = speakers.filterIsInstance<RemoteParticipant>()
        // Loudest remote that is speaking or above 0.1 level; none gives null and clears busy.
        val activeSpeaker = remoteSpeakers
            .filter { it.isSpeaking || it.audioLevel > 0.1f }
            .maxByOrNull { it.audioLevel }
        // Render analysis runs only while a remote speaker is active.
        renderSpectrumAnalyser.setActive(activeSpeaker != null)
        // Only emit the remote level when the monitor decides the change is worth publishing.
        val normalizedRemoteLevel = RemoteAudioLevelMonitor.normalize(activeSpeaker?.audioLevel ?: 0f)
        val nowMs = SystemClock.elapsedRealtime()
        if (RemoteAudioLevelMonitor.shouldEmit(
                previous = _currentRemoteLevel.value,
                next = normalizedRemoteLevel,
                lastEmittedAtMs = lastRemoteLevelEmittedAtMs,
                nowMs = nowMs,
            )
        ) {
            _currentRemoteLevel.value = normalizedRemoteLevel
            lastRemoteLevelEmittedAtMs = nowMs
        }
        // Recomputed on every update, so busy drops as soon as no remote qualifies; the route is
        // applied only here, and release is left to the idle checks.
        _remoteBusy.value = activeSpeaker != null
        if (activeSpeaker != null) {
            applyPreferredAudioRoute("active_speaker")
            installPreferredAudioRouteGuard()
        }

        // Update local participant waveform
        val localSpeaking = speakers.filterIsInstance<LocalParticipant>().firstOrNull { it.isSpeaking }
        // The local level comes from the first speaking local participant, else 0.
        _currentLocalLevel.value = localSpeaking?.audioLevel ?: 0f

        // Notify listeners
        onActiveSpeakersChanged?.invoke(remoteSpeakers.map(::participantIdentityValue))

        val currentRemotes = remoteSpeakers.toSet()
        // Example: a room count of 0 with speakers [local, A] gives 1.
        val remoteCount = observedRemoteParticipantCount(remoteRoomCount, speakers)
        if (remoteCount != _remoteParticipantCount.value) _remoteParticipantCount.value = remoteCount
        Log.d("PttLiveKitManager", "[VAD] speakers=${speakers.size} currentRemotes=${currentRemotes.size} prevSpeakers=${prevSpeakers.size}")
        // The snapshot is replaced wholesale with the current remotes.
        prevSpeakers.clear()
        prevSpeakers.addAll(currentRemotes)
    }

    private fun observeEvents(r: Room, generation: Long) {
        // Only one room's events are observed at a time.
        eventsCollectorJob?.cancel()
        val manager = this
        eventsCollectorJob = scope.launch {
            manager.observeRoomEvents(r, generation)
        }
    }

    /**
     * FGS start/stop helpers.
     */
    private fun startFgService(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Without force an already started service is left alone.
        if (fgsStarted && !force) return
        // The 1.5 s window is only logged; the start goes ahead.
        if (now - lastFgToggleMs < 1500) {
            Log.d(TAG, "[FGS] recent stop/start window (${now - lastFgToggleMs}ms < 1500ms), starting anyway for room keepalive")
        }
        lastFgToggleMs = now
        val svcIntent: Intent = android.content.Intent(context, PttService::class.java).apply {
            putExtra("com.quatatro.ptt.extra.DRIVE_MODE_LISTENING", drivingListenGuardEnabled)
        }
        // On failure the reason is recorded and fgsStarted stays false, so the next keep-alive
        // tries again.
        val started = runCatching { ContextCompat.startForegroundService(context, svcIntent) }
        if (started.isSuccess) {
            fgsStarted = true
            Log.d(TAG, "[FGS] startForegroundService invoked force=$force")
            Log.d(TAG, "[DrivingListenGuard] foreground service updated enabled=${drivingListenGuardEnabled}")
        } else {
            started.exceptionOrNull()?.let {
                _lastDisconnectReason.value = "fgs_start_failed:${it.message}"
                Log.e(TAG, "[FGS] startForegroundService failed force=$force: ${it.message}", it)
            }
        }
    }

    private fun refreshForegroundServiceNotification(reason: String) {
        val now = System.currentTimeMillis()
        // A missing service is started with force.
        if (!fgsStarted) {
            Log.d(TAG, "[FGS] refresh starting missing service reason=$reason")
            startFgService(force = true)
            return
        }
        val elapsedMs = now - lastFgToggleMs
        // Started 30 s ago it is skipped; started 90 s ago it is restarted with force.
        if (elapsedMs < 60_000L) {
            Log.d(TAG, "[FGS] refresh skipped reason=$reason elapsedMs=$elapsedMs")
            return
        }
        Log.d(TAG, "[FGS] refresh forcing stale service reason=$reason elapsedMs=$elapsedMs")
        startFgService(force = true)
    }

    private fun stopFgService() {
        // A stop with no started service does nothing.
        if (!fgsStarted) return
        val svcIntent = android.content.Intent(context, PttService::class.java)
        context.stopService(svcIntent)
        fgsStarted = false
        Log.d(TAG, "[FGS] stopService invoked (room exit/disconnect)")
    }

    /** Screen-off responsiveness guard: keeps remote receive schedulable while LiveKit owns the room. */
    internal fun startRoomKeepAlive() {
        // Service and locks are re-asserted on every call, not just the first.
        refreshForegroundServiceNotification("room_keepalive")
        acquireRoomWakeLocks()
        startRoomKeepAliveReassertLoop()
        if (roomKeepAliveStarted) {
            Log.d(TAG, "[RoomKeepAlive] reasserted for screen-off receive")
            return
        }
        roomKeepAliveStarted = true
        Log.d(TAG, "[RoomKeepAlive] started for screen-off receive")
    }

    // Every 15 s, refreshes the foreground service and locks while the room keep-alive is on.
    private fun startRoomKeepAliveReassertLoop() {
        // Only one reassert loop runs.
        if (roomKeepAliveReassertJob?.isActive == true) return
        roomKeepAliveReassertJob = scope.launch {
            while (isActive) {
                delay(15_000L)
                // Ends once the keep-alive has stopped or no room exists; the next
                // startRoomKeepAlive starts a new loop.
                if (!roomKeepAliveStarted || room == null) return@launch
                refreshForegroundServiceNotification("room_keepalive_reassert")
                acquireRoomWakeLocks()
                Log.d(TAG, "[RoomKeepAlive] independent reassert for screen-off receive")
            }
        }
    }

    private fun stopRoomKeepAliveReassertLoop() {
        roomKeepAliveReassertJob?.cancel()
        roomKeepAliveReassertJob = null
    }

    private fun stopRoomKeepAlive() {
        stopRoomKeepAliveReassertLoop()
        // The service is stopped even when the keep-alive was never started.
        if (!roomKeepAliveStarted) { stopFgService(); return }
        releaseRoomWakeLocks()
        stopFgService()
        roomKeepAliveStarted = false
        Log.d(TAG, "[RoomKeepAlive] stopped")
    }

    /**
     * The wake lock isn't reference-counted and is re-acquired with a 45 s timeout, so it lapses
     * 45 s after the last refresh; the reassert loop refreshes it every 15 s while it runs.
     */
    private fun acquireRoomWakeLocks() {
        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@runCatching
            val wl = roomWakeLock
            if (wl != null && wl.isHeld) {
                wl.acquire(45_000L)
                Log.d(TAG, "[RoomKeepAlive] partial wakelock refreshed")
            } else {
                roomWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuataTroPTT:room").apply {
                    setReferenceCounted(false)
                    acquire(45_000L)
                }
                Log.d(TAG, "[RoomKeepAlive] partial wakelock acquired")
            }
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] partial wakelock acquire failed: ${it.message}")
        }

        runCatching {
            val wm = (context.applicationContext ?: context)
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return@runCatching
            val lock = roomWifiLock
            // The Wi-Fi lock has no timeout and is created only when none is held.
            if (lock == null || !lock.isHeld) {
                roomWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QuataTroPTT:roomWifi").apply {
                    setReferenceCounted(false)
                    acquire()
                }
                Log.d(TAG, "[RoomKeepAlive] wifi lock acquired")
            }
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] wifi lock acquire failed: ${it.message}")
        }
    }

    private fun releaseRoomWakeLocks() {
        // Each release runs separately, so a failure on one lock still releases the other.
        runCatching {
            roomWakeLock?.let { if (it.isHeld) it.release() }
            roomWakeLock = null
            Log.d(TAG, "[RoomKeepAlive] partial wakelock released")
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] partial wakelock release failed: ${it.message}")
        }
        runCatching {
            roomWifiLock?.let { if (it.isHeld) it.release() }
            roomWifiLock = null
            Log.d(TAG, "[RoomKeepAlive] wifi lock released")
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] wifi lock release failed: ${it.message}")
        }
    }

    /** Pairs a room with its generation and lifecycle epoch. */
    data class RoomProbeTarget(
        val room: Room,
        val generation: Long,
        val lifecycleEpoch: Long
    )
}

/**
 * Largest of the room's remote count and the speaker list's remote and non-local counts, so a
 * stale room snapshot can't report fewer than the participants seen speaking.
 */
fun observedRemoteParticipantCount(
    remoteRoomCount: Int,
    speakers: List<Participant>,
): Int {
    val remoteSpeakerCount = speakers.count { it is RemoteParticipant }
    val nonLocalSpeakerCount = speakers.count { it !is LocalParticipant }
    // Example: room count 0 and speakers [local, A, B] give 2.
    return maxOf(remoteRoomCount, remoteSpeakerCount, nonLocalSpeakerCount)
}

/**
 * Counts at least one remote participant when data from a remote participant
 * has been received.
 */
fun observedRemoteParticipantCountFromData(
    remoteRoomCount: Int,
    hasRemoteParticipant: Boolean,
): Int = if (hasRemoteParticipant) {
    // Example: data from a remote with a room count of 0 gives 1; a count of 3 stays 3.
    maxOf(remoteRoomCount, 1)
} else {
    remoteRoomCount
}
