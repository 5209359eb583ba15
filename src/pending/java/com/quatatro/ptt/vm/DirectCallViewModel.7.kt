package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.audio.PttTonePlayer
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class DirectCallViewModel(
    internal val liveKit: PttLiveKitManager,
) : ViewModel() {

    companion object

    private var reconcileFailureCount = 0
    private var requestedPressSeq: Long = 0L
    internal val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)
    private val directLeaseIdsByPressSeq = mutableMapOf<Long, String>()
    private val directRoomConnectInFlight = mutableSetOf<String>()

    // Terminal requests for calls whose room connect was still in flight, keyed by call id.
    private val pendingConnectingTerminals = mutableMapOf<String, PendingConnectingTerminal>()
    private var terminalCallScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _localPttActive = MutableStateFlow(false)

    private fun endBackendDirectCallBestEffort(callId: String, reason: String) {
        terminalCallScope.launch {
            // NonCancellable lets the backend end call run to completion even if this job is
            // cancelled mid-call. terminalCallScope is separate from viewModelScope, so clearing
            // the ViewModel does not cancel it.
            withContext(NonCancellable) {
                endBackendDirectCall(callId, reason)
            }
        }
    }

    private fun finish(reason: String) {
        reconcileFailureCount = 0
        when (val current = _state.value) {
            is DirectCallUiState.Active -> {
                if (startDirectReturnForCall(current.callId)) {
                    _state.value = DirectCallUiState.Releasing(reason, current.peerName)
                    beginActiveReturn(current, reason)
                }
            }
            is DirectCallUiState.Connecting -> {
                // If startDirectReturnForCall refuses the call, nothing is changed, so a repeated
                // finish is a no-op.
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
                // While the room connect is still running, tearing down now would race it. The
                // terminal is parked here and finished by completePendingConnectingTerminal, so
                // the UI shows Releasing until then.
                if (current.callId in directRoomConnectInFlight) {
                    pendingConnectingTerminals[current.callId] = PendingConnectingTerminal(
                        reason = reason,
                        peerName = current.peerName,
                        sourceGroupId = current.sourceGroupId,
                    )
                    _state.value = DirectCallUiState.Releasing(reason, current.peerName)
                    return
                }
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
                _state.value = DirectCallUiState.Ended(
                    reason = reason,
                    peerName = peerNameForCurrentState(),
                )
            }
        }
    }

    private fun beginActiveReturn(active: DirectCallUiState.Active, reason: String) {
        viewModelScope.launch {
            runActiveReturn(active, reason)
        }
    }

    /**
     * Releasing holds no call id, so it is matched by reason instead.
     */
    internal fun shouldEmitReturningState(callId: String, reason: String): Boolean {
        return when (val current = _state.value) {
            is DirectCallUiState.Releasing -> current.reason == reason
            is DirectCallUiState.Returning -> current.callId == callId
            else -> false
        }
    }

    private suspend fun completePendingConnectingTerminal(callId: String) {
        // remove returns null when nothing was parked, so calling this twice for one call id does
        // nothing.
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

    internal suspend fun stopLocalPttForTerminalReturn(active: DirectCallUiState.Active) {
        // Read the press sequence before markPressInactive, so mute, publish and floor release all
        // use the same press.
        val seq = requestedPressSeq
        val wasActive = _localPttActive.value
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        markPressInactive(seq)
        // There is nothing to undo when PTT was not active and no lease was recorded for this
        // press.
        if (!wasActive && directLeaseIdsByPressSeq[seq] == null) return
        // Muting is capped at 2.5 s. A timeout yields null, which is treated like a failed mute.
        val muteOk = withTimeoutOrNull(2_500L) {
            runCatching { liveKit.muteMic() }.isSuccess
        }
        // Fall back to dropping the room connection when muting failed or timed out.
        if (muteOk != true) {
            runCatching { liveKit.disconnect() }
        }
        // Only announce PTT off if this side was actually transmitting. Epoch and floor id both
        // take the press sequence.
        if (wasActive) {
            runCatching {
                liveKit.publishPttState(
                    false,
                    floorEpoch = seq,
                    floorId = seq,
                )
            }
        }
        releaseDirectFloorBestEffort(active, seq)
        notifyPttEnded()
    }

    private fun playLocalTone(event: PttEvent, priority: Int = 1, reason: String) {
        // Restore the preferred route first, so the tone plays on that route.
        liveKit.restorePreferredAudioRoute(reason)
        PttTonePlayer.playEvent(event, priority)
    }
}
