package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.data.DirectCallEvent
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.util.PttVibrator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DirectCallViewModel(
    private val groupRepo: GroupRepository,
    private val liveKit: PttLiveKitManager,
    private val vibrator: PttVibrator,
) : ViewModel() {

    companion object {
        private const val TAG = "DirectCallViewModel"
    }

    private var lastDial: DirectCallDial? = null

    // Consecutive failed reconciles; three in a row force an open call to a terminal state.
    private var reconcileFailureCount = 0

    private var releasedPressSeq = 0L
    private var requestedPressSeq = 0L

    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)

    // Call ids for which the server reported voice_ready while this side was connecting.
    private val authoritativeVoiceReadyCallIds = ConcurrentHashMap.newKeySet<String>()

    private val _localPttActive = MutableStateFlow(false)

    private fun publishDirectCancelBestEffort(seq: Long, reason: String) {
        // The press seq is sent as both chunk index and local seq. A failure is only logged.
        runCatching { liveKit.publishPttCancel(chunkIndex = seq, localSeq = seq, reason = reason) }
            .onFailure { Log.w(TAG, "[DirectCallViewModel] direct ptt cancel publish failed reason=$reason seq=$seq", it) }
    }

    fun onRelease() {
        val active = _state.value as? DirectCallUiState.Active ?: return
        val seq = requestedPressSeq
        // Makes release idempotent per press: nothing to release before the first press, and a
        // press that was already released is ignored.
        if (seq <= 0L || releasedPressSeq >= seq) return
        releasedPressSeq = seq
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        // The mic was never opened for this press, so only the press itself has to end.
        if (!_localPttActive.value) {
            notifyPttEnded()
            return
        }
        // Cleared before the coroutine suspends, so the UI stops showing transmit right away.
        _localPttActive.value = false
        viewModelScope.launch {
            // If muting fails, the voice room is disconnected so the mic cannot stay live after
            // release.
            val muteResult = runCatching { liveKit.muteMic() }
                .onFailure {
                    Log.e(TAG, "[DirectCallViewModel] direct ptt mute failed; disconnecting voice room for privacy", it)
                    runCatching { liveKit.disconnect() }
                        .onFailure { disconnectError -> Log.w(TAG, "[DirectCallViewModel] direct ptt privacy disconnect failed", disconnectError) }
                }
            // The end of transmission is published whether or not the mute succeeded.
            runCatching { liveKit.publishPttState(transmitting = false, chunkIndex = seq, localSeq = seq) }
                .onFailure { Log.w(TAG, "[DirectCallViewModel] direct ptt end publish failed", it) }
            releaseDirectFloorBestEffort(active, seq)
            // A failed mute ends in Failed instead of the release tone and the normal end of the
            // press.
            if (muteResult.isFailure) {
                cancelIdleTimers()
                _state.value = DirectCallUiState.Failed("麦克风关闭失败，已断开语音以保护隐私")
                return@launch
            }
            // Release tone on success.
            playLocalTone(PttEvent.DIRECT_CALL_PTT_UP, priority = 2, reason = "direct_call_ptt_up_tone")
            vibrator.release()
            notifyPttEnded()
        }
    }

    suspend fun handleEvent(event: DirectCallEvent) {
        val call = event.call
        when (event.type) {
            "direct_call.incoming" -> {
                cancelNoAnswerTimer()
                // The stored dial points back at the caller.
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
                startIncomingExpiryTimer(call.callId)
            }
            "direct_call.ringing" -> {
                if (isCurrentCall(call.callId)) startNoAnswerTimer(call.callId)
            }
            "direct_call.accepted" -> {
                if (!isCallingCall(call.callId)) return
                // The cast relies on the check above having matched a Calling state for this id.
                val current = _state.value as DirectCallUiState.Calling
                recordDirectConnectStart(call.callId, "caller")
                _state.value = DirectCallUiState.Connecting(
                    callId = call.callId,
                    targetName = current.targetName,
                    sourceGroupId = call.sourceGroupId,
                    conversationId = call.conversationId,
                )
                viewModelScope.launch { activateOrEndOnFailure(call) }
            }
            "direct_call.voice_ready" -> {
                // voice_ready counts only while this call id is Connecting; at any other time it
                // is dropped.
                if (_state.value?.let { it as? DirectCallUiState.Connecting }?.callId == call.callId) {
                    authoritativeVoiceReadyCallIds += call.callId
                }
            }
            "direct_call.rejected" -> {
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

    suspend fun reconcileAuthoritativeDirectCall(epoch: Long) {
        val before = _state.value
        val active = runCatching { groupRepo.activeDirectCall() }
        if (active.isFailure) {
            reconcileFailureCount++
            Log.w(TAG, "[DirectCallViewModel] reconcile failed epoch=$epoch count=$reconcileFailureCount", active.exceptionOrNull())
            // On the third failure in a row, only open calls are forced to a terminal state; Idle
            // and terminal states are left as they are.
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
        // Any successful fetch resets the count, so only three failures in a row force a terminal
        // state.
        reconcileFailureCount = 0
        // The state changed while the fetch was suspended, so the snapshot is stale and is not
        // applied.
        if (_state.value != before) return
        val activeCall = active.getOrNull()
        val current = _state.value
        // The server has no active call, so any locally open call is ended.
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
        when (call.state) {
            "ringing" -> {
                // Only the target side rebuilds an incoming call, and only if that call is not
                // already the current one.
                if (
                    (current is DirectCallUiState.Idle || current is DirectCallUiState.Calling || current is DirectCallUiState.Incoming) &&
                    activeCall.role == "target" &&
                    !isCurrentCall(call.callId)
                ) {
                    // The epoch and call id in the event id keep it apart from server-sent events.
                    handleEvent(
                        DirectCallEvent(
                            id = "reconcile:$epoch:${call.callId}",
                            type = "direct_call.incoming",
                            createdAt = System.currentTimeMillis(),
                            call = call,
                        ),
                    )
                }
            }
            "accepted" -> reconcileAcceptedCall(call, activeCall.role, before)
        }
    }

}
