package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.DirectCallSocketRepository
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.util.PttVibrator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

@HiltViewModel
class DirectCallViewModel @Inject constructor(
    internal val groupRepo: GroupRepository,
    internal val pttRepo: PttRepository,
    private val socketRepo: DirectCallSocketRepository,
    private val tokenStore: TokenStore,
    internal val liveKit: PttLiveKitManager,
    private val vibrator: PttVibrator,
) : ViewModel() {
    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)
    val state: StateFlow<DirectCallUiState> = _state.asStateFlow()
    /**
     * With no replay and one spare slot, a single notice can be emitted without suspending, and a
     * notice emitted while nothing collects is dropped.
     */
    private val _channelReturnNotices = MutableSharedFlow<DirectCallReturnNotice>(
        replay = 0,
        extraBufferCapacity = 1,
    )
    val channelReturnNotices: SharedFlow<DirectCallReturnNotice> = _channelReturnNotices.asSharedFlow()

    /** Last outbound dial, kept so [retryLastCall] can dial it again. */
    private var lastDial: DirectCallDial? = null
    private var reconcileFailureCount: Int = 0
    private var activationGeneration: Long = 0L
    private var noAnswerJob: Job? = null
    private var idleWarningJob: Job? = null
    private var idleReleaseJob: Job? = null
    private var directHeartbeatJob: Job? = null
    private var directTransmitWatchdogJob: Job? = null
    private var remotePttActiveForIdle: Boolean = false

    /** Direct-call press sequence counters and the lease id acquired for each press. */
    private var pressSeq: Long = 0L
    private var requestedPressSeq: Long = 0L
    private var releasedPressSeq: Long = 0L
    private val directLeaseIdsByPressSeq: MutableMap<Long, String> = mutableMapOf()

    private val directCallRoles: MutableMap<String, String> = mutableMapOf()
    private val directConnectTimings: MutableMap<String, DirectLifecycleTiming> = mutableMapOf()
    private val directReturnTimings: MutableMap<String, DirectLifecycleTiming> = mutableMapOf()
    private val directRoomConnectInFlight: MutableSet<String> = mutableSetOf()
    private val pendingConnectingTerminals: MutableMap<String, PendingConnectingTerminal> = mutableMapOf()
    private val directReturnCallIdsInFlight: MutableSet<String> = mutableSetOf()
    private val authoritativeVoiceReadyCallIds: MutableSet<String> = mutableSetOf()
    private var terminalCallScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Local PTT state, exposed separately from the call state. */
    private val _localPttActive = MutableStateFlow(false)
    val localPttActive: StateFlow<Boolean> = _localPttActive.asStateFlow()

    init {
        // UNDISPATCHED runs this block up to its first suspension before init continues, so the
        // event collector is already subscribed when ensureConnected is launched below.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            socketRepo.events.collect { event -> apply(event) }
        }
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Only reconnects, not the first connection.
            socketRepo.connectionEvents
                .filter { it > 1L }
                .collectLatest { syncOutboundRouteAfterReconnect(0L) }
        }
        viewModelScope.launch {
            socketRepo.ensureConnected()
        }
        viewModelScope.launch {
            liveKit.connectionState.collect { connState -> onLiveKitConnectionState(connState) }
        }
    }

    fun start(sourceGroupId: String, targetUserId: String) {
        // Stored before the request, so retryLastCall can redial even when this attempt fails.
        lastDial = DirectCallDial(sourceGroupId, targetUserId)
        viewModelScope.launch {
            try {
                // Timers from an earlier call are cancelled before awaiting the new call, so a
                // stale timer cannot act on the new Calling state.
                cancelNoAnswerTimer(); cancelIdleTimers()
                val res = groupRepo.createDirectCall(sourceGroupId, targetUserId)
                _state.value = DirectCallUiState.Calling(
                    res.call.callId,
                    res.call.targetName,
                    res.call.sourceGroupId,
                    res.call.conversationId,
                )
                // The timer is keyed by the new call id, and only starts once the call was
                // created.
                startNoAnswerTimer(res.call.callId)
            } catch (e: Exception) {
                // Any creation error ends in Failed, and lastDial stays set for retryLastCall.
                _state.value = DirectCallUiState.Failed(friendlyStartFailure(e))
            }
        }
    }

    /** Re-dials the last call, if there is one. */
    fun retryLastCall() {
        // Does nothing when no call has been dialed yet.
        val dial = lastDial ?: return
        // Resets to Idle first, so a Failed state is cleared while the new request is in flight.
        _state.value = DirectCallUiState.Idle
        start(dial.sourceGroupId, dial.targetUserId)
    }

    companion object {
        private const val DIRECT_HEARTBEAT_INTERVAL_MS = 10_000L
        private const val DIRECT_HEARTBEAT_REQUEST_TIMEOUT_MS = 3_000L
        private const val DIRECT_MAX_TRANSMIT_MS = 120_000L
        private const val DIRECT_RELEASE_MAX_ATTEMPTS = 2
        private const val DIRECT_RETURN_TIMEOUT_MS = 4_000L
        private const val DIRECT_TRANSMIT_WARNING_LEAD_MS = 5_000L
        private const val DIRECT_VOICE_READINESS_TIMEOUT_MS = 2_500L
        private const val IDLE_RELEASE_MS = 15_000L
        private const val IDLE_WARNING_MS = 12_000L
        private const val MAX_RECONCILE_FAILURES = 3
        private const val MIC_SIDE_EFFECT_TIMEOUT_MS = 2_500L
        private const val NO_ANSWER_TIMEOUT_MS = 20_000L
        private const val TAG = "DirectCallViewModel"
        /**
         * The first attempt has no delay, and all six delays add up to 2,450 ms.
         */
        private val DIRECT_VOICE_READINESS_BACKOFF_MS = longArrayOf(0L, 150L, 250L, 400L, 650L, 1_000L)
    }
}
