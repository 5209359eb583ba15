/*
 * Runs the client side of a one-to-one push-to-talk call and exposes it as one StateFlow of UI
 * states. The call moves from Idle through Calling or Incoming, then Connecting, Active, Releasing
 * and Returning, and ends in Idle, Ended or Failed. Backend requests go through the group and PTT
 * repositories, and pushed socket events arrive through handleEvent. Each connection event with a
 * counter above 1 triggers a reconcile against the backend's view of the call. Voice runs over the
 * LiveKit manager: activation joins the room and waits for an authoritative voice-ready signal,
 * and each button press acquires a floor lease, unmutes, publishes PTT state and renews the lease
 * by heartbeat. Press counters, per-call bookkeeping sets and timer jobs are plain fields shared
 * by all these coroutines, while backend end requests run in a separate terminal scope.
 */
package com.quatatro.ptt.vm

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.audio.PttTonePlayer
import com.quatatro.ptt.data.DirectCallEvent
import com.quatatro.ptt.data.DirectCallSocketRepository
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.dto.DirectCallDto
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.diagnostics.PttTimingProbe
import com.quatatro.ptt.util.PttVibrator
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Holds one direct call at a time. Most public actions first check that _state is the expected
 * variant and return silently otherwise, so a call made from a stale screen does nothing.
 */
@HiltViewModel
class DirectCallViewModel @Inject constructor(
    internal val groupRepo: GroupRepository,
    internal val pttRepo: PttRepository,
    private val socketRepo: DirectCallSocketRepository,
    private val tokenStore: TokenStore,
    internal val liveKit: PttLiveKitManager,
    private val vibrator: PttVibrator,
) : ViewModel() {
    /**
     * Single source of truth for the call. Suspending paths re-read it after each suspension
     * because another coroutine or socket event may have replaced it in the meantime.
     */
    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)
    val state: StateFlow<DirectCallUiState> = _state.asStateFlow()
    /**
     * One-shot notice that a return to the channel finished normally. With replay 0, a notice
     * emitted while nobody collects is lost; the one-slot buffer holds a single pending notice for
     * a slow collector, and tryEmit refuses another while that slot is full.
     */
    private val _channelReturnNotices = MutableSharedFlow<DirectCallReturnNotice>(
        replay = 0,
        extraBufferCapacity = 1,
    )
    val channelReturnNotices: SharedFlow<DirectCallReturnNotice> = _channelReturnNotices.asSharedFlow()

    /** Last outbound dial, kept so [retryLastCall] can dial it again. */
    private var lastDial: DirectCallDial? = null
    /**
     * Counts consecutive failed reconcile fetches. Three in a row force an in-progress call to a
     * terminal state; any successful fetch or any finish() resets it to zero.
     */
    private var reconcileFailureCount: Int = 0
    /**
     * Incremented by each activate() call. A readiness wait that finds a different value knows a
     * newer activation has superseded it and gives up.
     */
    private var activationGeneration: Long = 0L
    /**
     * Holds either the outgoing no-answer timer or the incoming expiry timer. Both share this
     * slot, so starting one cancels the other.
     */
    private var noAnswerJob: Job? = null
    /**
     * Warning and release jobs from startIdleTimers; cancelIdleTimers always cancels both
     * together.
     */
    private var idleWarningJob: Job? = null
    private var idleReleaseJob: Job? = null
    /**
     * Lease-renewal job for the press that is currently transmitting.
     */
    private var directHeartbeatJob: Job? = null
    /**
     * Time-limit job for the current transmission.
     */
    private var directTransmitWatchdogJob: Job? = null
    /**
     * Last remote-talking flag from syncPttActivity. The two notify methods reuse it because they
     * only have the local flag.
     */
    private var remotePttActiveForIdle: Boolean = false

    /** Direct-call press sequence counters and the lease id acquired for each press. */
    private var pressSeq: Long = 0L
    /**
     * pressSeq only grows and names each press. requestedPressSeq is the latest press asked for,
     * and releasedPressSeq is the latest one ended or abandoned. A press is outstanding while
     * requested is greater than released, for example requested 5 and released 4.
     */
    private var requestedPressSeq: Long = 0L
    private var releasedPressSeq: Long = 0L
    /**
     * Maps each press seq to its lease id. An entry is added before the acquire request and
     * removed when the acquire fails or the backend release succeeds, so a remaining entry means a
     * floor may still be held.
     */
    private val directLeaseIdsByPressSeq: MutableMap<Long, String> = mutableMapOf()

    /**
     * Role per callId ("caller", "callee" or the backend's role string), used only to label timing
     * marks. A missing entry reads as "unknown".
     */
    private val directCallRoles: MutableMap<String, String> = mutableMapOf()
    /**
     * Start points for connect and return durations, keyed by callId.
     */
    private val directConnectTimings: MutableMap<String, DirectLifecycleTiming> = mutableMapOf()
    private val directReturnTimings: MutableMap<String, DirectLifecycleTiming> = mutableMapOf()
    /**
     * Call ids whose connectAsSpeaker call is still running. For these, finish() defers the
     * Connecting teardown and records it in pendingConnectingTerminals.
     */
    private val directRoomConnectInFlight: MutableSet<String> = mutableSetOf()
    /**
     * Teardowns deferred by finish() while the room connect was in flight. activate or
     * activateOrEndOnFailure completes them.
     */
    private val pendingConnectingTerminals: MutableMap<String, PendingConnectingTerminal> = mutableMapOf()
    /**
     * Prevents two returns from starting for the same call. An id stays here until
     * completeChannelReturn or completePendingConnectingTerminal removes it.
     */
    private val directReturnCallIdsInFlight: MutableSet<String> = mutableSetOf()
    /**
     * Voice-ready signals pushed by the socket while Connecting. The readiness wait consumes each
     * one once, and clearLocalPttState empties the set.
     */
    private val authoritativeVoiceReadyCallIds: MutableSet<String> = mutableSetOf()
    /**
     * IO scope with a SupervisorJob, so one failed end request does not cancel the others. Only
     * the test hook replaces it, and onCleared cancels it.
     */
    private var terminalCallScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Local PTT state, exposed separately from the call state. */
    private val _localPttActive = MutableStateFlow(false)
    /**
     * True only from a fully set-up transmission in onPress until its release or teardown.
     */
    val localPttActive: StateFlow<Boolean> = _localPttActive.asStateFlow()

    init {
        // UNDISPATCHED starts collecting immediately inside init, so the event subscription exists
        // before the connect request below is launched.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            socketRepo.events.collect(DirectCallEventCollector(this@DirectCallViewModel))
        }
        // collectLatest cancels a reconcile that is still running when a newer connection event
        // arrives, so only the newest epoch is applied.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Only reconnects, not the first connection.
            socketRepo.connectionEvents
                .filter { it > 1L }
                .collectLatest { reconcileAuthoritativeCallUpdate(it) }
        }
        // Requests the socket connection after both collectors above have subscribed.
        viewModelScope.launch {
            socketRepo.ensureConnected()
        }
        // Watches the voice room only so that local transmission stops when the room leaves
        // CONNECTED.
        viewModelScope.launch {
            liveKit.connectionState.collect(ConnStateCollector(this@DirectCallViewModel))
        }
    }

    /**
     * Records the dial before the request, so a failed start can still be retried. The backend
     * creates the call, and the ids it returns become the Calling state.
     */
    fun start(sourceGroupId: String, targetUserId: String) {
        lastDial = DirectCallDial(sourceGroupId, targetUserId)
        viewModelScope.launch {
            try {
                // Otherwise stale no-answer or idle timers from an earlier call would fire against
                // the new one.
                cancelNoAnswerTimer(); cancelIdleTimers()
                val res = groupRepo.createDirectCall(sourceGroupId, targetUserId)
                _state.value = DirectCallUiState.Calling(
                    res.call.callId,
                    res.call.targetName,
                    res.call.sourceGroupId,
                    res.call.conversationId,
                )
                // Starts the 20 s local no-answer window; a ringing event for this call restarts
                // it.
                startNoAnswerTimer(res.call.callId)
            } catch (e: Exception) {
                // Any exception, including HTTP errors, becomes a Failed state whose message is
                // picked from the error text.
                _state.value = DirectCallUiState.Failed(friendlyStartFailure(e))
            }
        }
    }

    /** Re-dials the last call, if there is one. */
    fun retryLastCall() {
        val dial = lastDial ?: return
        // Resetting to Idle first clears an Ended or Failed screen while the new request is in
        // flight.
        _state.value = DirectCallUiState.Idle
        start(dial.sourceGroupId, dial.targetUserId)
    }

    fun acceptIncoming() {
        val s = _state.value as? DirectCallUiState.Incoming ?: return
        // Timing and role are recorded before the request, so the measured connect duration
        // includes the accept round-trip.
        recordDirectConnectStart(s.callId, "callee")
        // Connecting is shown at once; the accept response supplies the call data that activation
        // needs.
        _state.value = DirectCallUiState.Connecting(
            callId = s.callId,
            peerName = s.callerName,
            sourceGroupId = s.sourceGroupId,
            conversationId = s.conversationId,
        )
        viewModelScope.launch {
            try {
                val active = groupRepo.acceptDirectCall(s.callId)
                // accept 中に状態が変わっていたら結果を捨てる
                val current = _state.value as? DirectCallUiState.Connecting ?: return@launch
                if (current.callId != s.callId) return@launch
                // Activation failures are handled inside activateOrEndOnFailure, so the catch
                // below deals with the accept request.
                activateOrEndOnFailure(active)
            } catch (e: Exception) {
                // The same stale-state check runs on failure, so an error from an abandoned accept
                // cannot overwrite a newer state.
                val current = _state.value as? DirectCallUiState.Connecting ?: return@launch
                if (current.callId != s.callId) return@launch
                recordDirectConnectFinish(s.callId, "failed", "accept_failed")
                val message = directCallErrorText(e)
                // A call that has expired or already changed state ends as an ordinary no_answer
                // instead of an error. For example, an error text containing 404 and none of the
                // excluded markers takes this branch.
                if (isExpiredOrStaleCall(message)) {
                    directCallRoles.remove(s.callId)
                    _state.value = DirectCallUiState.Ended(
                        reason = "no_answer",
                        peerName = s.callerName,
                    )
                } else {
                    directCallRoles.remove(s.callId)
                    _state.value = DirectCallUiState.Failed(friendlyAcceptFailure(message))
                }
            }
        }
    }

    fun rejectIncoming() {
        val s = _state.value as? DirectCallUiState.Incoming ?: return
        viewModelScope.launch {
            // A failed reject request is ignored; the local state still ends with rejected_by_me.
            runCatching { groupRepo.rejectDirectCall(s.callId) }
            // From Incoming this reaches the general branch of finish(), which stops the timers
            // and shows Ended.
            finish("rejected_by_me")
        }
    }

    fun cancelCalling() {
        val s = _state.value as? DirectCallUiState.Calling ?: return
        viewModelScope.launch {
            // As with reject, a failed cancel request does not stop the local finish with
            // "cancelled".
            runCatching { groupRepo.cancelDirectCall(s.callId) }
            finish("cancelled")
        }
    }

    fun endActive() {
        endActive("ended")
    }

    /**
     * Moves to Releasing synchronously, so a repeated call returns at the Active check. Local
     * teardown and the backend end request then run in parallel.
     */
    fun endActive(reason: String) {
        val s = _state.value as? DirectCallUiState.Active ?: return
        _state.value = DirectCallUiState.Releasing(
            reason = reason,
            peerName = s.peerName,
        )
        // The return coroutine compares Releasing.reason with this reason before it publishes
        // Returning.
        beginActiveReturn(s, reason)
        endBackendDirectCallBestEffort(s.callId, reason)
    }

    /**
     * Called by the channel side once the source group is ready again. The group id must match the
     * call's sourceGroupId, or nothing happens.
     */
    fun completeChannelReturn(sourceGroupId: String) {
        val s = _state.value as? DirectCallUiState.Returning ?: return
        if (s.sourceGroupId != sourceGroupId) return
        // Frees the return guard, so a later finish for the same call id can start a new return.
        finishDirectReturnForCall(s.callId)
        recordDirectReturnFinish(s.callId, "ready", s.reason)
        directCallRoles.remove(s.callId)
        // A return caused by activation failure carries a message, so it ends as Failed and emits
        // no notice.
        if (s.failureMessage != null) {
            _state.value = DirectCallUiState.Failed(s.failureMessage)
            return
        }
        _state.value = DirectCallUiState.Idle
        // tryEmit does not suspend; if nobody is collecting, the notice is dropped.
        _channelReturnNotices.tryEmit(
            DirectCallReturnNotice(
                callId = s.callId,
                reason = s.reason,
            ),
        )
    }

    /**
     * Dismisses only terminal states; during a live call it does nothing.
     */
    fun clear() {
        val s = _state.value
        if (s is DirectCallUiState.Ended || s is DirectCallUiState.Failed) {
            _state.value = DirectCallUiState.Idle
        }
    }

    /**
     * Lets tests run the backend end requests on a scope they control.
     */
    internal fun replaceTerminalCallScopeForTest(scope: CoroutineScope) {
        terminalCallScope = scope
    }

    // ── Active call idle timer (silence detection) ─────────────────────────

    fun notifyPttStarted() {
        // Both notify methods recompute the flag from the remembered remote flag and the local
        // flag. So ending the local press still keeps the idle timers stopped while the remote
        // side is talking.
        applyPttActivity(remotePttActiveForIdle || _localPttActive.value)
    }

    fun notifyPttEnded() {
        applyPttActivity(remotePttActiveForIdle || _localPttActive.value)
    }

    /**
     * Stores the remote flag for the notify methods; the local flag is used only for this one
     * evaluation.
     */
    fun syncPttActivity(remotePttActive: Boolean, localPttActive: Boolean) {
        remotePttActiveForIdle = remotePttActive
        applyPttActivity(remotePttActive || localPttActive)
    }

    // 誰かが発言中なら idle タイマーを止め、そうでなければ再開する。
    private fun applyPttActivity(pttActive: Boolean) {
        // Idle tracking applies only while Active. The rewrite below emits nothing when the flag
        // is already false, because StateFlow skips values equal to the current one.
        val s = _state.value as? DirectCallUiState.Active ?: return
        // 最後のフラグだけ false に戻す
        _state.value = s.copy(s.component1(), s.component2(), s.component3(), s.component4(), false)
        // Any talking pauses both idle timers, and silence restarts them from zero. So the 12 s
        // warning and the 15 s release count from the last moment anyone talked.
        if (pttActive) {
            cancelIdleTimers()
        } else {
            startIdleTimers(s.callId)
        }
    }

    fun onPress() {
        val active = _state.value as? DirectCallUiState.Active ?: return
        // Without a connected room the press is refused at once with the failure tone, and no
        // sequence number is used up.
        if (liveKit.connectionState.value != PttLiveKitManager.ConnState.CONNECTED) {
            playLocalTone(PttEvent.ACQUIRE_FAILED, 2, "direct_call_acquire_failed_tone")
            notifyPttEnded()
            return
        }
        // Only one press may be outstanding. With pressSeq 3, requested 3 and released 2, a new
        // press is ignored until onRelease or a failure path marks press 3 released.
        if (requestedPressSeq > releasedPressSeq) return
        // The new seq names the press on the wire and lets every later step check
        // isPressStillWanted(seq).
        val seq = pressSeq + 1L
        pressSeq = seq
        requestedPressSeq = seq

        // Acquire the direct floor with a fresh lease id for this press.
        val leaseId = UUID.randomUUID().toString()
        // Stored before the request, so the release paths can find the lease even if the acquire
        // response arrives late.
        directLeaseIdsByPressSeq[seq] = leaseId
        Log.d(
            "DirectCallViewModel",
            "event=direct_ptt.acquire.start callId=${active.callId} seq=$seq leaseSuffix=${leaseId.takeLast(8)}"
        )
        viewModelScope.launch {
            // Track how far the press got so the failure path only undoes what was done.
            var floorAcquired = false
            var pttPublished = false
            try {
                // The server must echo this press's lease id; a refusal or a different lease id
                // counts as not acquired.
                val acquired = pttRepo.acquireDirect(active.conversationId, active.callId, leaseId)
                if (!acquired.ok || acquired.leaseId != leaseId) {
                    // Marking the press released lets the button be pressed again and makes a
                    // later onRelease for this press return early.
                    markPressInactive(seq)
                    directLeaseIdsByPressSeq.remove(seq)
                    playLocalTone(PttEvent.ACQUIRE_FAILED, 2, "direct_call_acquire_failed_tone")
                    notifyPttEnded()
                    return@launch
                }
                floorAcquired = true
                Log.d(
                    "DirectCallViewModel",
                    "event=direct_ptt.acquire.accepted callId=${active.callId} seq=$seq leaseSuffix=${leaseId.takeLast(8)}"
                )
                // The user may have released during the acquire round-trip; if so, the floor is
                // handed back without touching the mic.
                if (!isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    releaseDirectFloorBestEffort(active, seq)
                    return@launch
                }
                // Guard the mic unmute with a 2500ms timeout. If unmute timed out we have
                // no mic — do NOT play the PTT tone and do NOT flip direct PTT state to ON.
                val ok = withTimeoutOrNull(2_500L) { unmuteMicOk() }
                if (ok != true) {
                    markPressInactive(seq)
                    recoverDirectRoomAfterMicFailureIfNeeded(active, "direct_call_mic_unmute_timeout")
                    // Muting reverts the partial unmute. If muting throws, the room is dropped so
                    // the mic cannot stay live; the later failure paths repeat this pattern.
                    runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
                    releaseDirectFloorBestEffort(active, seq)
                    playLocalTone(PttEvent.ACQUIRE_FAILED, 2, "direct_call_acquire_failed_tone")
                    notifyPttEnded()
                    return@launch
                }
                // If the press was released meanwhile, abort before publishing. Revert mic.
                if (!isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
                    releaseDirectFloorBestEffort(active, seq)
                    return@launch
                }
                // The seq is published as the press id, and the matching cancel or end message
                // reuses it so listeners can pair the two.
                liveKit.publishPttState(true, pressId = seq)
                pttPublished = true
                // Checked again because publishing suspends. A release in between means the
                // published start must be withdrawn with a cancel.
                if (!isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
                    publishDirectCancelBestEffort(seq, "stale_after_start")
                    releaseDirectFloorBestEffort(active, seq)
                    return@launch
                }
                // Set only after every step has succeeded. onRelease, the heartbeat and the
                // connection-state collector read this flag to know the mic is open.
                _localPttActive.value = true
                Log.d(
                    "DirectCallViewModel",
                    "event=direct_ptt.tx.ready callId=${active.callId} seq=$seq leaseSuffix=${leaseId.takeLast(8)}"
                )
                // The heartbeat renews the lease every 10 s; the watchdog limits the transmission
                // to about 120 s.
                startDirectHeartbeat(active, seq, leaseId)
                startDirectTransmitWatchdog(seq)
                playLocalTone(PttEvent.DIRECT_CALL_PTT_DOWN, 2, "direct_call_ptt_down_tone")
                // Press haptic as the mic opens.
                vibrator.press()
                notifyPttStarted()
            } catch (e: Exception) {
                // Before the floor was acquired, only the stored lease id needs dropping. After
                // it, the room is checked, the mic muted, any published start cancelled and the
                // floor released.
                if (!floorAcquired) {
                    directLeaseIdsByPressSeq.remove(seq)
                } else {
                    recoverDirectRoomAfterMicFailureIfNeeded(active, "direct_call_mic_unmute_failed")
                    runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
                    if (pttPublished) {
                        publishDirectCancelBestEffort(seq, "mic_unmute_failed")
                    }
                    releaseDirectFloorBestEffort(active, seq)
                }
                // Feedback is given only while the user still holds the button; a press that was
                // already released has been ended by onRelease.
                if (isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    playLocalTone(PttEvent.ACQUIRE_FAILED, 2, "direct_call_acquire_failed_tone")
                    notifyPttEnded()
                }
            }
        }
    }

    private fun publishDirectCancelBestEffort(seq: Long, reason: String) {
        // The press seq is sent as both press id and release id. A failure is only logged.
        runCatching { liveKit.publishPttCancel(pressId = seq, releaseId = seq, reason = reason) }
            .onFailure { Log.w(TAG, "[DirectCallViewModel] direct ptt cancel publish failed reason=$reason seq=$seq", it) }
    }

    /**
     * Ends the latest requested press exactly once; a second call for the same seq returns at the
     * released check.
     */
    fun onRelease() {
        val active = _state.value as? DirectCallUiState.Active ?: return
        val seq = requestedPressSeq
        // For example, requested 4 and released 3 proceeds and sets released to 4. Requested 0
        // means no press was ever made.
        if (seq <= 0L || releasedPressSeq >= seq) return
        releasedPressSeq = seq
        // Stopping the heartbeat and watchdog first keeps them from renewing or force-releasing a
        // press that is already ending.
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        // The mic was never opened for this press, so only the press itself has to end.
        if (!_localPttActive.value) {
            // The onPress coroutine still running for this seq now fails isPressStillWanted, so it
            // undoes its own floor and mic work.
            notifyPttEnded()
            return
        }
        // Cleared before the coroutine starts, so the connection-state collector no longer treats
        // this press as transmitting.
        _localPttActive.value = false
        viewModelScope.launch {
            // The mute result is kept so that the call can still be ended after the floor is
            // released.
            val muteResult = runCatching { liveKit.muteMic() }
                .onFailure {
                    Log.e(TAG, "[DirectCallViewModel] direct ptt mute failed; disconnecting voice room for privacy", it)
                    runCatching { liveKit.disconnect() }
                        .onFailure { disconnectError -> Log.w(TAG, "[DirectCallViewModel] direct ptt privacy disconnect failed", disconnectError) }
                }
            runCatching { liveKit.publishPttState(active = false, releaseId = seq, lastPressId = seq) }
                .onFailure { Log.w(TAG, "[DirectCallViewModel] direct ptt end publish failed", it) }
            releaseDirectFloorBestEffort(active, seq)
            // A failed mute ends the whole call: the backend call is ended and the state becomes
            // Failed, with no release tone.
            if (muteResult.isFailure) {
                cancelIdleTimers()
                endBackendDirectCallBestEffort(active.callId, "mic_mute_failed")
                _state.value = DirectCallUiState.Failed("麦克风关闭失败，已断开语音以保护隐私")
                return@launch
            }
            // Release tone on success.
            playLocalTone(PttEvent.DIRECT_CALL_PTT_UP, priority = 2, reason = "direct_call_ptt_up_tone")
            vibrator.release()
            notifyPttEnded()
        }
    }

    /**
     * Applies one pushed socket event; types not listed here are ignored. Every type except
     * incoming acts only when the event's callId matches the current call in the expected state.
     */
    suspend fun handleEvent(event: DirectCallEvent) {
        val call = event.call
        when (event.type) {
            "direct_call.incoming" -> {
                // An incoming call replaces whatever state is current, without any state check;
                // the pending no-answer timer is dropped first.
                cancelNoAnswerTimer()
                // After an incoming call, a retry dials the caller back from the same group.
                lastDial = DirectCallDial(
                    sourceGroupId = call.sourceGroupId,
                    targetUserId = call.callerUserId,
                )
                _state.value = DirectCallUiState.Incoming(
                    callId = call.callId,
                    callerName = call.callerName,
                    sourceGroupId = call.sourceGroupId,
                    conversationId = call.conversationId,
                )
                // The call is marked missed after 20 s unless it is accepted or rejected first.
                startIncomingExpiryTimer(call.callId)
            }
            "direct_call.ringing" -> {
                // Each ringing event restarts the 20 s no-answer window.
                if (isCurrentCall(call.callId)) startNoAnswerTimer(call.callId)
            }
            "direct_call.accepted" -> {
                if (!isCallingCall(call.callId)) return
                // The cast is safe because isCallingCall just confirmed Calling and nothing
                // suspends in between.
                val current = _state.value as DirectCallUiState.Calling
                recordDirectConnectStart(call.callId, "caller")
                _state.value = DirectCallUiState.Connecting(
                    callId = call.callId,
                    peerName = current.targetName,
                    sourceGroupId = call.sourceGroupId,
                    conversationId = call.conversationId,
                )
                // Activation runs in its own coroutine so handleEvent can return. The socket
                // collector can then deliver the voice_ready event that activation is waiting for.
                viewModelScope.launch { activateAcceptedCall(call) }
            }
            "direct_call.voice_ready" -> {
                // Recorded only for the call being connected; the readiness wait removes the id
                // when it sees it.
                if (_state.value?.let { it as? DirectCallUiState.Connecting }?.callId == call.callId) {
                    authoritativeVoiceReadyCallIds += call.callId
                }
            }
            "direct_call.rejected" -> {
                // rejected, timeout, ended and cancelled all route to finish() with the event's
                // own reason.
                if (isCurrentCall(call.callId)) finish("rejected")
            }
            "direct_call.timeout" -> {
                if (isCurrentCall(call.callId)) finish("timeout")
            }
            "direct_call.ended" -> {
                if (isCurrentCall(call.callId)) finish("ended")
            }
            "direct_call.cancelled" -> {
                if (isCurrentCall(call.callId)) finish("cancelled")
            }
        }
    }

    /**
     * Fetches the backend's active call and brings the local state in line with it. The epoch is
     * used only for logging and for the id of a synthetic event.
     */
    suspend fun reconcileAuthoritativeDirectCall(epoch: Long) {
        val before = _state.value
        val active = runCatching { groupRepo.activeDirectCall() }
        if (active.isFailure) {
            // Example: three fetch failures in a row while Calling bring the count to 3 and finish
            // with reconcile_failed. A state such as Idle is left alone.
            reconcileFailureCount++
            Log.w(TAG, "[DirectCallViewModel] reconcile failed epoch=$epoch count=$reconcileFailureCount", active.exceptionOrNull())
            if (reconcileFailureCount >= 3) {
                val current = _state.value
                val stuck = current is DirectCallUiState.Calling ||
                    current is DirectCallUiState.Incoming ||
                    current is DirectCallUiState.Connecting ||
                    current is DirectCallUiState.Active
                if (stuck) {
                    Log.w(TAG, "[DirectCallViewModel] reconcile exhausted, force terminal")
                    finish("reconcile_failed")
                }
            }
            return
        }
        reconcileFailureCount = 0
        // If any path changed the state during the fetch, the result may describe an older moment,
        // so it is discarded.
        if (_state.value != before) return
        val activeCall = active.getOrNull()
        val current = _state.value
        // When the backend has no active call, any in-progress local call is ended.
        if (activeCall == null) {
            if (
                current is DirectCallUiState.Calling ||
                current is DirectCallUiState.Incoming ||
                current is DirectCallUiState.Connecting ||
                current is DirectCallUiState.Active
            ) {
                finish("ended")
            }
            return
        }
        val call = activeCall.call
        // Only the ringing and accepted backend states are acted on; any other state changes
        // nothing.
        when (call.state) {
            "ringing" -> {
                // A ringing call whose target is this user, and which is not already shown, is
                // replayed as a synthetic incoming event.
                if (
                    (current is DirectCallUiState.Idle || current is DirectCallUiState.Calling || current is DirectCallUiState.Incoming) &&
                    activeCall.role == "target" &&
                    !isCurrentCall(call.callId)
                ) {
                    handleEvent(
                        DirectCallEvent(
                            eventId = "reconcile:$epoch:${call.callId}",
                            type = "direct_call.incoming",
                            ts = System.currentTimeMillis(),
                            call = call,
                        ),
                    )
                }
            }
            "accepted" -> reconcileAcceptedCall(call, activeCall.role, before)
        }
    }

    /**
     * Moves an accepted call into Connecting and starts room activation, but only while the
     * state is still the expected one and not already connecting to or active on this call.
     */
    private suspend fun reconcileAcceptedCall(
        call: DirectCallDto,
        role: String,
        expectedState: DirectCallUiState,
    ) {
        val current = _state.value
        if (current != expectedState) {
            return
        }
        if ((current as? DirectCallUiState.Active)?.callId == call.callId) {
            return
        }
        if ((current as? DirectCallUiState.Connecting)?.callId == call.callId) {
            return
        }
        if (current !is DirectCallUiState.Idle &&
            current !is DirectCallUiState.Calling &&
            current !is DirectCallUiState.Incoming
        ) {
            return
        }
        // Timers from the ringing phase are dropped before the switch to Connecting.
        cancelNoAnswerTimer()
        cancelIdleTimers()
        val peer = peerName(call)
        // peerName suspends on the token store, so the state is checked again before it is
        // overwritten.
        if (_state.value != expectedState) {
            return
        }
        // The backend's role string is stored as-is and used only for timing labels.
        directCallRoles[call.callId] = role
        recordDirectConnectStart(call.callId, role)
        _state.value = DirectCallUiState.Connecting(
            call.callId,
            peer,
            call.sourceGroupId,
            call.conversationId,
        )
        viewModelScope.launch {
            activateOrEndOnFailure(call)
        }
    }

    /**
     * Wraps activate. If activation throws while this call is still Connecting, it ends the
     * backend call and starts a return that finishes as Failed. If the state has moved on, it only
     * completes a deferred finish.
     */
    internal suspend fun activateOrEndOnFailure(call: DirectCallDto) {
        try {
            activate(call)
        } catch (e: Exception) {
            val stillConnecting = _state.value as? DirectCallUiState.Connecting
            // A finish during activation may have left a pending terminal; it is completed here
            // instead of showing an error.
            if (stillConnecting?.callId != call.callId) {
                completePendingConnectingTerminal(call.callId)
                return
            }
            // End the backend call so that the conversation and mic locks are released.
            Log.e(TAG, "[DirectCallViewModel] direct room activation failed; ending backend call to release locks", e)
            recordDirectConnectFinish(call.callId, result = "failed", reason = "room_activation_failed")
            cancelNoAnswerTimer()
            cancelIdleTimers()
            // Drops voice-ready flags, PTT jobs and press counters, so nothing from this attempt
            // carries over into the next call.
            clearLocalPttState()
            runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
            runCatching { groupRepo.endDirectCall(call.callId) }
                .onFailure { Log.w(TAG, "[DirectCallViewModel] end direct call after activation failure failed", it) }
            val returnRole = directCallRole(call.callId)
            recordDirectReturnStart(call.callId, returnRole, reason = "activation_failed")
            // failureMessage makes completeChannelReturn end in Failed with this text instead of
            // Idle.
            _state.value = DirectCallUiState.Returning(
                callId = call.callId,
                sourceGroupId = call.sourceGroupId,
                reason = "activation_failed",
                peerName = stillConnecting.peerName,
                failureMessage = "私密呼叫连接失败，请稍后再试。",
            )
        }
    }

    /**
     * Connects to the voice room and promotes Connecting to Active only after the backend confirms
     * voice readiness. It returns quietly whenever the state changed underneath it, and throws on
     * a readiness timeout so the caller ends the call.
     */
    private suspend fun activate(call: DirectCallDto) {
        // The generation is bumped first, so a readiness wait from an earlier activation stops at
        // its next check.
        val activationId = activationGeneration + 1L
        activationGeneration = activationId
        cancelNoAnswerTimer()
        val peer = peerName(call)
        // The speaker token is requested before the state check, so a call cancelled in the
        // meantime still costs one request.
        val speakerToken = pttRepo.speakerToken(call.conversationId, call.callId)
        val stillConnecting = _state.value as? DirectCallUiState.Connecting
        if (stillConnecting?.callId != call.callId) {
            return
        }
        // Joining the local room is only marked; the call turns active after the
        // authoritative voice-ready signal.
        directRoomConnectInFlight.add(call.callId)
        // The finally block keeps the in-flight mark from outliving the connect attempt, even when
        // connecting throws.
        try {
            liveKit.connectAsSpeaker(speakerToken, call.conversationId)
        } finally {
            directRoomConnectInFlight.remove(call.callId)
        }
        // If finish ran while the room was connecting, it left a pending terminal and set
        // Releasing. That teardown is completed here now that the connect has returned.
        val currentConnecting = _state.value as? DirectCallUiState.Connecting
        if (currentConnecting?.callId != call.callId) {
            completePendingConnectingTerminal(call.callId)
            return
        }
        PttTimingProbe.mark(
            "direct_call.connect.local_room_connected",
            "role" to directCallRole(call.callId),
            "result" to "ready",
            "callIdSuffix" to call.callId.takeLast(8),
        )
        // activateOrEndOnFailure catches this exception and ends the call.
        if (!waitForAuthoritativeVoiceReady(call, activationId)) {
            throw IllegalStateException("Direct call authoritative voice readiness timed out")
        }
        // Checked again because the wait suspends; a newer activation or a finish makes this one
        // stop without changing state.
        if (!isCurrentActivation(call.callId, activationId)) {
            return
        }
        PttTimingProbe.mark(
            "direct_call.connect.voice_ready",
            "role" to directCallRole(call.callId),
            "result" to "ready",
            "callIdSuffix" to call.callId.takeLast(8),
        )
        recordDirectConnectFinish(call.callId, result = "ready")
        _state.value = DirectCallUiState.Active(
            callId = call.callId,
            conversationId = call.conversationId,
            peerName = peer,
            sourceGroupId = call.sourceGroupId,
            idleWarning = false,
        )
        // Silence timing starts as soon as the call becomes Active.
        startIdleTimers(call.callId)
    }

    // Polls the backend with backoff; afterwards waits out the rest of the window
    // and accepts only a readiness signal that arrived in the meantime.
    private suspend fun waitForAuthoritativeVoiceReady(call: DirectCallDto, generation: Long): Boolean {
        // Trace: checks happen at 0, 150, 400, 800, 1450 and 2450 ms. Each check first looks for a
        // pushed signal and then asks the backend.
        var elapsedMs = 0L
        for (delayMs in DIRECT_VOICE_READINESS_BACKOFF_MS) {
            if (delayMs > 0L) {
                delay(delayMs)
                elapsedMs += delayMs
            }
            // Gives up early if this activation was superseded, the state left Connecting, or the
            // room is not ready for PTT.
            if (!isCurrentActivation(call.callId, generation) || !isHealthyDirectRoom(call.conversationId)) {
                return false
            }
            // A pushed voice_ready event wins without a backend request; remove both tests for the
            // id and consumes it.
            if (authoritativeVoiceReadyCallIds.remove(call.callId)) {
                return true
            }
            val readiness = try {
                groupRepo.directCallVoiceReadiness(call.callId)
            } catch (error: Exception) {
                // Only non-5xx HTTP errors abort; anything else counts as "not ready yet".
                if (error is HttpException && error.code() !in 500..599) {
                    throw error
                }
                null
            }
            // Readiness counts only when the response is ready with reason "ready"; any stored
            // pushed signal is consumed as well.
            if (readiness?.ready == true && readiness.reason == "ready") {
                authoritativeVoiceReadyCallIds.remove(call.callId)
                return true
            }
        }

        // The backoff steps sum to 2450 ms, under the 2500 ms cap, so after a full loop the last
        // 50 ms are waited out before the last check.
        val remainingMs = (DIRECT_VOICE_READINESS_TIMEOUT_MS - elapsedMs)
            .coerceAtLeast(0L)
        if (remainingMs > 0L) delay(remainingMs)
        // The final check accepts only a pushed signal; the backend is not asked again.
        return isCurrentActivation(call.callId, generation) &&
            isHealthyDirectRoom(call.conversationId) &&
            authoritativeVoiceReadyCallIds.remove(call.callId)
    }

    /**
     * True only for the newest activation, and only while the state is Connecting on this call.
     */
    private fun isCurrentActivation(callId: String, generation: Long): Boolean {
        return activationGeneration == generation &&
            (_state.value as? DirectCallUiState.Connecting)?.callId == callId
    }

    /**
     * Returns false when a return for this call has already started; finish() uses this to ignore
     * repeated terminal events.
     */
    private fun startDirectReturnForCall(callId: String): Boolean {
        return directReturnCallIdsInFlight.add(callId)
    }

    internal fun finishDirectReturnForCall(callId: String) {
        directReturnCallIdsInFlight.remove(callId)
    }

    /**
     * The peer is the target when this user placed the call, and the caller otherwise. A failure
     * reading the user id yields null instead of throwing.
     */
    private suspend fun peerName(call: DirectCallDto): String {
        val myId = runCatching { tokenStore.userIdFlow.first() }.getOrNull()
        return if (myId == call.callerUserId) call.targetName else call.callerName
    }

    private fun startNoAnswerTimer(callId: String) {
        cancelNoAnswerTimer()
        // Shares noAnswerJob with the incoming expiry timer.
        noAnswerJob = viewModelScope.launch {
            delay(20_000L)
            if (isCurrentCall(callId) && _state.value is DirectCallUiState.Calling) {
                // The timeout request runs in its own job because finish() below cancels
                // noAnswerJob, which is this very coroutine. finish() does not suspend, so it
                // completes first.
                viewModelScope.launch {
                    requestDirectCallTimeout(callId)
                }
                // Ends locally at once, without waiting for the backend.
                finish("no_answer")
            }
        }
    }

    private fun startIncomingExpiryTimer(callId: String) {
        cancelNoAnswerTimer()
        noAnswerJob = viewModelScope.launch {
            delay(20_000L)
            // No backend request is sent here; an unanswered incoming call is only marked missed
            // locally.
            if (isCurrentCall(callId) && _state.value is DirectCallUiState.Incoming) {
                finish("missed_incoming")
            }
        }
    }

    /**
     * Two independent jobs for one call: a warning after 12 s of silence and a release after 15 s.
     * Each checks that the same call is still Active before acting.
     */
    private fun startIdleTimers(callId: String) {
        cancelIdleTimers()
        idleWarningJob = viewModelScope.launch {
            delay(12_000L)
            val active = _state.value as? DirectCallUiState.Active ?: return@launch
            if (active.callId == callId) _state.value = active.copy(idleWarning = true)
        }
        idleReleaseJob = viewModelScope.launch {
            delay(15_000L)
            val active = _state.value as? DirectCallUiState.Active ?: return@launch
            if (active.callId == callId) {
                // Same sequence as endActive, with idle_timeout as the reason the return coroutine
                // matches against.
                _state.value = DirectCallUiState.Releasing("idle_timeout", active.peerName)
                beginActiveReturn(active, "idle_timeout")
                endBackendDirectCallBestEffort(callId, "idle_timeout")
            }
        }
    }

    /**
     * Runs in terminalCallScope, so the backend end is not cancelled together with the coroutine
     * that asked for it. NonCancellable lets a started request complete even after onCleared
     * cancels that scope.
     */
    private fun endBackendDirectCallBestEffort(callId: String, reason: String) {
        terminalCallScope.launch {
            withContext(NonCancellable) {
                endDirectCallBestEffort(callId, reason)
            }
        }
    }

    /**
     * Sends the current state down its terminal path. Active starts a return, and Connecting
     * returns or defers until the room connect finishes. Releasing and Returning stay as they are,
     * and every other state becomes Ended.
     */
    private fun finish(reason: String) {
        reconcileFailureCount = 0
        when (val current = _state.value) {
            is DirectCallUiState.Active -> {
                // A second finish for a call that is already returning changes nothing.
                if (startDirectReturnForCall(current.callId)) {
                    _state.value = DirectCallUiState.Releasing(reason, current.peerName)
                    beginActiveReturn(current, reason)
                }
            }
            is DirectCallUiState.Connecting -> {
                // Unlike Active, Connecting is torn down synchronously here, including local PTT
                // state and the connect timing.
                if (!startDirectReturnForCall(current.callId)) return
                cancelNoAnswerTimer()
                cancelIdleTimers()
                clearLocalPttState()
                recordDirectConnectFinish(current.callId, "cancelled", reason)
                recordDirectReturnStart(
                    callId = current.callId,
                    role = directCallRole(current.callId),
                    reason = reason,
                )
                // The room connect is still running, so muting and disconnecting now would race
                // it. activate completes this teardown through completePendingConnectingTerminal.
                if (current.callId in directRoomConnectInFlight) {
                    pendingConnectingTerminals[current.callId] = PendingConnectingTerminal(
                        reason = reason,
                        peerName = current.peerName,
                        sourceGroupId = current.sourceGroupId,
                    )
                    _state.value = DirectCallUiState.Releasing(reason, current.peerName)
                    return
                }
                // No room has been joined yet, so the state can go straight to Returning.
                _state.value = DirectCallUiState.Returning(
                    callId = current.callId,
                    sourceGroupId = current.sourceGroupId,
                    reason = reason,
                    peerName = current.peerName,
                )
            }
            is DirectCallUiState.Returning -> Unit
            is DirectCallUiState.Releasing -> Unit
            else -> {
                cancelNoAnswerTimer()
                cancelIdleTimers()
                clearLocalPttState()
                // The peer name comes from the old state, because the right-hand side is evaluated
                // before the assignment.
                _state.value = DirectCallUiState.Ended(
                    reason = reason,
                    peerName = peerNameForCurrentState(),
                )
            }
        }
    }

    /**
     * Launched so that callers stay synchronous; the return itself suspends on the mute, publish
     * and release requests.
     */
    private fun beginActiveReturn(active: DirectCallUiState.Active, reason: String) {
        viewModelScope.launch {
            runActiveReturn(active, reason)
        }
    }

    /**
     * Stops local PTT (bounded by DIRECT_RETURN_TIMEOUT_MS), leaves the direct room and, unless a
     * newer state took over, hands the call back to its source group as Returning.
     */
    private suspend fun runActiveReturn(active: DirectCallUiState.Active, reason: String) {
        cancelNoAnswerTimer()
        cancelIdleTimers()
        recordDirectReturnStart(active.callId, directCallRole(active.callId), reason)
        // Local PTT cleanup is capped at 4 s, so a hung request cannot block leaving the room.
        withTimeoutOrNull(DIRECT_RETURN_TIMEOUT_MS) { stopLocalPttForReturn(active) }
        // The room is left whether or not the cleanup finished.
        runCatching { liveKit.disconnect() }
        if (shouldEmitReturningState(active.callId, reason)) {
            _state.value = DirectCallUiState.Returning(
                callId = active.callId,
                sourceGroupId = active.sourceGroupId,
                reason = reason,
                peerName = active.peerName,
            )
        }
    }

    /**
     * A Releasing state with the same reason is the one this return created; a Releasing with
     * another reason, or any other state, means something newer took over. A Returning state for
     * the same call, for example from a deferred Connecting teardown, is simply rewritten.
     */
    internal fun shouldEmitReturningState(callId: String, reason: String): Boolean {
        return when (val current = _state.value) {
            is DirectCallUiState.Releasing -> current.reason == reason
            is DirectCallUiState.Returning -> current.callId == callId
            else -> false
        }
    }

    /**
     * Completes a teardown that finish() deferred while the room was connecting. It leaves the
     * room, shows Returning with the saved reason and frees the return guard; without a pending
     * entry it does nothing.
     */
    private suspend fun completePendingConnectingTerminal(callId: String) {
        val pending = pendingConnectingTerminals.remove(callId) ?: return
        runCatching { liveKit.muteMic() }
        runCatching { liveKit.disconnect() }
        _state.value = DirectCallUiState.Returning(
            callId = callId,
            sourceGroupId = pending.sourceGroupId,
            reason = pending.reason,
            peerName = pending.peerName,
        )
        finishDirectReturnForCall(callId)
    }

    /**
     * Shuts down local transmission for a call that is ending. The press is always marked
     * released; muting, announcing PTT off and releasing the floor happen only if the mic was open
     * or a lease is still stored.
     */
    internal suspend fun stopLocalPttForTerminalReturn(active: DirectCallUiState.Active) {
        val seq = requestedPressSeq
        val wasActive = _localPttActive.value
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        markPressInactive(seq)
        // There is nothing to undo when this press never transmitted and holds no lease.
        if (!wasActive && directLeaseIdsByPressSeq[seq] == null) return
        val muteOk = withTimeoutOrNull(2_500L) {
            runCatching { liveKit.muteMic() }.isSuccess
        }
        // Fall back to dropping the room connection when muting failed or timed out.
        if (muteOk != true) {
            runCatching { liveKit.disconnect() }
        }
        // Only announce PTT off if this side was actually transmitting. Release id and last press
        // id both take the press sequence.
        if (wasActive) {
            runCatching {
                liveKit.publishPttState(
                    false,
                    releaseId = seq,
                    lastPressId = seq,
                )
            }
        }
        releaseDirectFloorBestEffort(active, seq)
        notifyPttEnded()
    }

    /**
     * Restores the manager's preferred audio route, tagged with the reason, before each tone.
     */
    private fun playLocalTone(event: PttEvent, priority: Int = 1, reason: String) {
        liveKit.restorePreferredAudioRoute(reason)
        PttTonePlayer.playEvent(event, priority)
    }

    /**
     * Like the terminal variant, but with no timeout and no check for a stored lease. Used when
     * the room drops during a transmission.
     */
    private suspend fun stopLocalPttAfterConnectionLoss(active: DirectCallUiState.Active) {
        val seq = requestedPressSeq
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        markPressInactive(seq)

        runCatching { liveKit.muteMic() }.onFailure { muteError ->
            Log.e(TAG, "[$TAG] connection-loss mute failed; disconnecting voice room for privacy", muteError)
            runCatching { liveKit.disconnect() }.onFailure { e ->
                Log.w(TAG, "[$TAG] connection-loss privacy disconnect failed", e)
            }
        }
        runCatching { liveKit.publishPttState(false, releaseId = seq, lastPressId = seq) }
        releaseDirectFloorBestEffort(active, seq)
        notifyPttEnded()
    }

    /**
     * Releases the lease stored for this seq, trying up to twice with no delay between attempts.
     * If both attempts fail, the entry stays in the map and only a warning is logged.
     */
    private suspend fun releaseDirectFloorBestEffort(active: DirectCallUiState.Active, seq: Long) {
        val leaseId = directLeaseIdsByPressSeq[seq] ?: return
        val leaseSuffix = leaseId.takeLast(8)
        Log.d(
            TAG,
            "event=direct_ptt.release.start callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix"
        )
        var lastError: Exception? = null
        repeat(DIRECT_RELEASE_MAX_ATTEMPTS) { index ->
            try {
                pttRepo.releaseDirect(active.conversationId, active.callId, leaseId)
                // Only drop the lease if it was not replaced while the release was in flight.
                if (directLeaseIdsByPressSeq[seq] == leaseId) {
                    directLeaseIdsByPressSeq.remove(seq)
                }
                Log.d(
                    TAG,
                    "event=direct_ptt.release.done callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix attempt=${index + 1}"
                )
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                if (index + 1 < DIRECT_RELEASE_MAX_ATTEMPTS) {
                    Log.w(
                        TAG,
                        "event=direct_ptt.release.retry callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix attempt=${index + 1}",
                        e
                    )
                }
            }
        }
        Log.w(
            TAG,
            "event=direct_ptt.release.failed callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix",
            lastError
        )
    }

    /**
     * Every 10 s, renews the lease for the transmitting press and reschedules itself on success. A
     * renewal that fails or exceeds 3 s ends the transmission locally with the failure tone.
     */
    private fun startDirectHeartbeat(
        active: DirectCallUiState.Active,
        seq: Long,
        leaseId: String,
    ) {
        cancelDirectHeartbeat()
        val callId = active.callId
        directHeartbeatJob = viewModelScope.launch {
            delay(10_000)
            // Stops silently when the press has already ended, a newer press has taken over, or
            // the lease has changed.
            if (!_localPttActive.value || requestedPressSeq != seq || directLeaseIdsByPressSeq[seq] != leaseId) return@launch
            val current = _state.value as? DirectCallUiState.Active
            if (current?.callId != callId) return@launch
            val renewedOk = try {
                // withTimeoutOrNull returns null after 3 s; null is not equal to true, so a
                // timeout counts as failure.
                withTimeoutOrNull(3_000) { renewDirectLease(active, leaseId) } == true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (renewedOk) {
                Log.d("DirectCallViewModel", "event=direct_ptt.heartbeat.renewed callId=$callId seq=$seq leaseSuffix=${leaseId.takeLast(8)}")
                // The recursive call cancels this job through cancelDirectHeartbeat before storing
                // the next one; this coroutine returns right after.
                startDirectHeartbeat(active, seq, leaseId)
                return@launch
            }
            // Cleared so that a later cancelDirectHeartbeat, for example from onRelease, cannot
            // cancel this cleanup halfway through.
            directHeartbeatJob = null
            Log.w("DirectCallViewModel", "event=direct_ptt.heartbeat.failed callId=$callId seq=$seq leaseSuffix=${leaseId.takeLast(8)}")
            markPressInactive(seq)
            runCatching { liveKit.muteMic() }.onFailure {
                runCatching { liveKit.disconnect() }
            }
            runCatching {
                liveKit.publishPttState(
                    active = false,
                    releaseId = seq,
                    lastPressId = seq,
                )
            }
            releaseDirectFloorBestEffort(active, seq)
            playLocalTone(PttEvent.ACQUIRE_FAILED, priority = 2, reason = "direct_call_heartbeat_failed_tone")
            notifyPttEnded()
        }
    }

    private fun cancelDirectHeartbeat() {
        directHeartbeatJob?.cancel()
        directHeartbeatJob = null
    }

    /**
     * Limits one transmission: after 115 s a warning tone plays, and if the user is still talking
     * 5 s later, onRelease ends the press, 120 s in total.
     */
    private fun startDirectTransmitWatchdog(seq: Long) {
        cancelDirectTransmitWatchdog()
        directTransmitWatchdogJob = viewModelScope.launch {
            delay(5_000 + 110_000)
            if (!isPressStillWanted(seq) || !_localPttActive.value) return@launch
            playLocalTone(PttEvent.TRANSMIT_WARNING, priority = 2, reason = "direct_call_transmit_warning_tone")
            delay(5_000)
            if (isPressStillWanted(seq) && _localPttActive.value) {
                // onRelease cancels this watchdog job, but onRelease's own synchronous steps and
                // the coroutine it launches run before the cancellation takes effect.
                onRelease()
            }
        }
    }

    private fun cancelDirectTransmitWatchdog() {
        directTransmitWatchdogJob?.cancel()
        directTransmitWatchdogJob = null
    }

    /**
     * A press is wanted while it is the latest request, is not yet released, and the call is still
     * Active.
     */
    private fun isPressStillWanted(seq: Long): Boolean {
        return requestedPressSeq == seq &&
            releasedPressSeq < seq &&
            _state.value is DirectCallUiState.Active
    }

    /**
     * maxOf keeps the released counter from moving backwards when an older press is marked late.
     */
    private fun markPressInactive(seq: Long) {
        releasedPressSeq = maxOf(releasedPressSeq, seq)
        _localPttActive.value = false
    }

    /**
     * Rebuilds the room only when it is not ready for PTT or the local mic is not publishing in
     * this conversation.
     */
    private fun recoverDirectRoomAfterMicFailureIfNeeded(active: DirectCallUiState.Active, reason: String) {
        if (isHealthyDirectRoom(active) && liveKit.isLocalMicrophonePublishing(active.conversationId)) return
        liveKit.recoverActiveRoom(reason)
    }

    private fun isHealthyDirectRoom(active: DirectCallUiState.Active): Boolean {
        return isHealthyDirectRoom(active.conversationId)
    }

    private fun isHealthyDirectRoom(conversationId: String): Boolean {
        return liveKit.isRoomReadyForPtt(conversationId)
    }

    /**
     * Overwrites any earlier timing for the same call, so a repeated start restarts the
     * measurement.
     */
    private fun recordDirectConnectStart(callId: String, role: String) {
        directCallRoles[callId] = role
        directConnectTimings[callId] = DirectLifecycleTiming(
            startedAtMs = SystemClock.elapsedRealtime(),
            role = role,
        )
        PttTimingProbe.mark(
            "direct_call.connect.start",
            "role" to role,
            "durationMs" to 0,
            "result" to "started",
            "callIdSuffix" to callId.takeLast(8),
        )
    }

    private fun recordDirectConnectFinish(callId: String, result: String, reason: String? = null) {
        // Only the first finish after a start is reported; later ones find no timing and return.
        val timing = directConnectTimings.remove(callId) ?: return
        PttTimingProbe.mark(
            "direct_call.connect.room_ready",
            "role" to timing.role,
            "durationMs" to SystemClock.elapsedRealtime() - timing.startedAtMs,
            "result" to result,
            "reason" to reason,
            "callIdSuffix" to callId.takeLast(8),
        )
    }

    private fun recordDirectReturnStart(callId: String, role: String, reason: String) {
        // The first return start wins; repeated starts do not reset the clock.
        if (directReturnTimings.containsKey(callId)) return
        directReturnTimings[callId] = DirectLifecycleTiming(
            startedAtMs = SystemClock.elapsedRealtime(),
            role = role,
        )
        PttTimingProbe.mark(
            "direct_call.return.start",
            "role" to role,
            "durationMs" to 0,
            "result" to "started",
            "reason" to reason,
            "callIdSuffix" to callId.takeLast(8),
        )
    }

    private fun recordDirectReturnFinish(callId: String, result: String, reason: String) {
        val timing = directReturnTimings.remove(callId) ?: return
        PttTimingProbe.mark(
            "direct_call.return.channel_ready",
            "role" to timing.role,
            "durationMs" to SystemClock.elapsedRealtime() - timing.startedAtMs,
            "result" to result,
            "reason" to reason,
            "callIdSuffix" to callId.takeLast(8),
        )
    }

    private fun directCallRole(callId: String): String =
        directCallRoles[callId] ?: "unknown"

    /**
     * Setting both counters to pressSeq leaves no press outstanding, so onRelease returns early
     * and the next onPress gets pressSeq + 1. Lease ids are kept, so releases still in flight can
     * find them.
     */
    private fun clearLocalPttState() {
        authoritativeVoiceReadyCallIds.clear()
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        _localPttActive.value = false
        requestedPressSeq = pressSeq
        releasedPressSeq = requestedPressSeq
    }

    // Busy-speaker and private-call conflicts never count as expired or stale.
    private fun isExpiredOrStaleCall(message: String): Boolean =
        !(message.contains("1506") || message.contains("正在讲话") ||
            message.contains("私密对讲")) &&
            (message.contains("404") || message.contains("409") ||
                message.contains("超时") || message.contains("不存在") ||
                message.contains("状态已变化"))

    /**
     * Branches are tried in order and the first match wins; for example, a text holding both 409
     * and 403 gets the 409 message. A text that matches nothing gets the generic start-failure
     * message.
     */
    private fun friendlyStartFailure(e: Exception): String {
        val text = directCallErrorText(e)
        return when {
            text.contains("对方不在线") || text.contains("1504") -> "对方当前不在线，请稍后再呼叫。"
            text.contains("你正在讲话") -> "正在讲话，请松开 PTT 后再呼叫。"
            text.contains("对方正在讲话") -> "对方正在讲话，请稍后再呼叫。"
            text.contains("你已有私密呼叫") -> "当前已有私密呼叫。"
            text.contains("对方正在私密对讲") -> "对方正在私密对讲中，请稍后再呼叫。"
            text.contains("1506") -> "对方暂时不可呼叫，请稍后再试。"
            text.contains("409") -> "对方暂时不可呼叫，请稍后再试。"
            text.contains("403") || text.contains("仅频道主和管理员") -> "当前账号无权在此频道发起私密呼叫。"
            else -> "私密呼叫发起失败，请稍后再试。"
        }
    }

    /**
     * Same first-match approach for accept errors, with fewer cases and a generic fallback.
     */
    private fun friendlyAcceptFailure(message: String): String = when {
        message.contains("你正在讲话") -> "正在讲话，请松开 PTT 后再接听。"
        message.contains("对方正在讲话") -> "对方正在讲话，请稍后接听。"
        message.contains("1506") -> "暂时无法接听，请稍后再试。"
        else -> "接听失败，请返回频道后重试。"
    }

    // Collects the raw error body, its JSON code and message, and the exception message.
    private fun directCallErrorText(e: Exception): String {
        // Example: an HTTP error whose body is {"code":7,"message":"m"} yields the body, then 7,
        // then m, then the exception message, joined by spaces. A non-HTTP error yields only its
        // message, or an empty string.
        val parts = mutableListOf<String>()
        if (e is HttpException) {
            // Reading or parsing the body can fail; such failures just leave those parts out.
            runCatching { e.response()?.errorBody()?.string() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { body ->
                parts += body
                runCatching {
                    val json = JSONObject(body)
                    val code = json.optInt("code", 0)
                    val message = json.optString("message")
                    if (code != 0) parts += code.toString()
                    if (message.isNotBlank()) parts += message
                }
            }
        }
        e.message?.takeIf { it.isNotBlank() }?.let { parts += it }
        return parts.joinToString(" ")
    }

    /**
     * Matches only ongoing states; Releasing, Returning and the terminal states never match.
     */
    private fun isCurrentCall(callId: String): Boolean = when (val value = _state.value) {
        is DirectCallUiState.Calling -> value.callId == callId
        is DirectCallUiState.Incoming -> value.callId == callId
        is DirectCallUiState.Connecting -> value.callId == callId
        is DirectCallUiState.Active -> value.callId == callId
        else -> false
    }

    private fun isCallingCall(callId: String): Boolean = (_state.value as? DirectCallUiState.Calling)?.callId == callId

    private fun cancelNoAnswerTimer() {
        noAnswerJob?.cancel()
        noAnswerJob = null
    }

    private fun cancelIdleTimers() {
        idleWarningJob?.cancel()
        idleWarningJob = null
        idleReleaseJob?.cancel()
        idleReleaseJob = null
    }

    /**
     * Returns null for Idle, Returning and the terminal states.
     */
    private fun peerNameForCurrentState(): String? = when (val value = _state.value) {
        is DirectCallUiState.Calling -> value.targetName
        is DirectCallUiState.Incoming -> value.callerName
        is DirectCallUiState.Connecting -> value.peerName
        is DirectCallUiState.Active -> value.peerName
        is DirectCallUiState.Releasing -> value.peerName
        else -> null
    }

    /**
     * The framework cancels viewModelScope, but terminalCallScope is separate and must be
     * cancelled here.
     */
    override fun onCleared() {
        terminalCallScope.cancel()
        super.onCleared()
    }

    /**
     * Delegates to activateOrEndOnFailure for an accepted outgoing call.
     */
    private suspend fun DirectCallViewModel.activateAcceptedCall(call: DirectCallDto) {
        activateOrEndOnFailure(call)
    }

    private suspend fun DirectCallViewModel.endDirectCallBestEffort(
        callId: String,
        reason: String,
    ) {
        // Failures are only logged; the local state has already moved on.
        runCatching { groupRepo.endDirectCall(callId) }.onFailure { error ->
            Log.w(
                "DirectCallViewModel",
                "[DirectCallViewModel] backend direct call end failed reason=$reason callId=$callId",
                error,
            )
        }
    }

    /**
     * Request the server-authorized timeout; a failed request is only logged.
     */
    private suspend fun DirectCallViewModel.requestDirectCallTimeout(callId: String) {
        runCatching { groupRepo.timeoutDirectCall(callId) }
            .onFailure { Log.w("DirectCallViewModel", "[DirectCall] authoritative timeout request failed", it) }
    }

    /**
     * The connection counter arrives in the parameter named callId and is passed on as the
     * reconcile epoch.
     */
    private suspend fun DirectCallViewModel.reconcileAuthoritativeCallUpdate(callId: Long) {
        reconcileAuthoritativeDirectCall(callId)
    }

    /**
     * Returns the ok flag of the heartbeat response; exceptions propagate to the heartbeat, which
     * counts them as failure.
     */
    private suspend fun DirectCallViewModel.renewDirectLease(
        active: DirectCallUiState.Active,
        leaseId: String,
    ): Boolean =
        pttRepo.heartbeatDirect(active.conversationId, active.callId, leaseId).ok

    /**
     * Returns true once unmuteMic returns. Errors propagate, and the caller's timeout turns a hang
     * into null.
     */
    private suspend fun DirectCallViewModel.unmuteMicOk(): Boolean{
        liveKit.unmuteMic()
        return true}

    private suspend fun DirectCallViewModel.stopLocalPttForReturn(
        active: DirectCallUiState.Active,
    ) {
        stopLocalPttForTerminalReturn(active)
    }

    /**
     * Forwards socket events. The flow calls emit for one event at a time, so handleEvent runs
     * sequentially in event order.
     */
    private class DirectCallEventCollector(
        private val model: DirectCallViewModel,
    ) : FlowCollector<DirectCallEvent> {
        override suspend fun emit(value: DirectCallEvent) {
            model.handleEvent(value)
        }
    }

    /**
     * A nested class rather than an inner one, so it reaches the view model's private members
     * through the model it is given.
     */
    private class ConnStateCollector(
        private val model: DirectCallViewModel,
    ) : FlowCollector<PttLiveKitManager.ConnState> {
        override suspend fun emit(value: PttLiveKitManager.ConnState) {
            // Losing the connection while transmitting ends the local PTT session.
            if (
                value != PttLiveKitManager.ConnState.CONNECTED &&
                model._localPttActive.value
            ) {
                // Outside Active there is no floor to release, so only the local PTT state is
                // reset.
                val active = model._state.value as? DirectCallUiState.Active
                    ?: return model.clearLocalPttState()
                model.stopLocalPttAfterConnectionLoss(active)
            }
        }
    }

    /**
     * Timing limits in milliseconds, plus retry and failure counts.
     */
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
         * The leading 0 makes the first readiness check immediate.
         */
        private val DIRECT_VOICE_READINESS_BACKOFF_MS = longArrayOf(0L, 150L, 250L, 400L, 650L, 1_000L)
    }

    /**
     * Start time from the monotonic elapsedRealtime clock, plus the role, for duration marks.
     */
    private data class DirectLifecycleTiming(
        val startedAtMs: Long,
        val role: String
    )

    /**
     * What a deferred Connecting teardown needs in order to build its Returning state later.
     */
    private data class PendingConnectingTerminal(
        val reason: String,
        val peerName: String,
        val sourceGroupId: String
    )
}

/**
 * The source group and the user to dial again when retrying.
 */
private data class DirectCallDial(
    val sourceGroupId: String,
    val targetUserId: String,
)
