package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 1:1 直接通話の状態を保持する ViewModel。
 */
class DirectCallViewModel(
    private val groupRepo: GroupRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)

    /**
     * The buffer lets tryEmit return without suspending. With no collector the notice is dropped,
     * and once four are pending tryEmit returns false.
     */
    private val _channelReturnNotices = MutableSharedFlow<DirectCallReturnNotice>(
        extraBufferCapacity = 4,
    )

    private val directCallRoles = mutableMapOf<String, String>()

    private val _localPttActive = MutableStateFlow(false)
    private var remotePttActiveForIdle = false
    private var terminalCallScope: CoroutineScope = viewModelScope

    fun acceptIncoming() {
        val s = _state.value as? DirectCallUiState.Incoming ?: return
        recordDirectConnectStart(s.callId, "callee")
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
                // A newer call may have reached Connecting while this accept was in flight, so the
                // result only applies when the call ID still matches.
                if (current.callId != s.callId) return@launch
                activateOrEndOnFailure(active)
            } catch (e: Exception) {
                val current = _state.value as? DirectCallUiState.Connecting ?: return@launch
                if (current.callId != s.callId) return@launch
                recordDirectConnectFinish(s.callId, "failed", "accept_failed")
                val message = directCallErrorText(e)
                // An expired or stale call is shown as an unanswered end, not as an error.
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
            // Backend errors are swallowed so that finish always runs.
            runCatching { groupRepo.rejectDirectCall(s.callId) }
            finish("rejected_by_me")
        }
    }

    fun cancelCalling() {
        val s = _state.value as? DirectCallUiState.Calling ?: return
        viewModelScope.launch {
            // Backend errors are swallowed so that finish always runs.
            runCatching { groupRepo.cancelDirectCall(s.callId) }
            finish("cancelled")
        }
    }

    fun endActive() {
        endActive("ended")
    }

    fun endActive(reason: String) {
        val s = _state.value as? DirectCallUiState.Active ?: return
        // Leaving Active first makes a repeated endActive call return at the guard above.
        _state.value = DirectCallUiState.Releasing(
            reason = reason,
            peerName = s.peerName,
        )
        beginActiveReturn(s, reason)
        endBackendDirectCallBestEffort(s.callId, reason)
    }

    fun completeChannelReturn(sourceGroupId: String) {
        val s = _state.value as? DirectCallUiState.Returning ?: return
        // A return completion for a different group is ignored.
        if (s.sourceGroupId != sourceGroupId) return
        finishDirectReturnForCall(s.callId)
        recordDirectReturnFinish(s.callId, "ready", s.reason)
        directCallRoles.remove(s.callId)
        // A failure recorded during the return wins over the normal notice and shows as Failed.
        if (s.failureMessage != null) {
            _state.value = DirectCallUiState.Failed(s.failureMessage)
            return
        }
        _state.value = DirectCallUiState.Idle
        // Sent only after the state is back to Idle, and never on the failure path above.
        _channelReturnNotices.tryEmit(
            DirectCallReturnNotice(
                callId = s.callId,
                reason = s.reason,
            ),
        )
    }

    fun clear() {
        val s = _state.value
        // Only terminal states reset to Idle; any call in progress is left alone.
        if (s is DirectCallUiState.Ended || s is DirectCallUiState.Failed) {
            _state.value = DirectCallUiState.Idle
        }
    }

    internal fun replaceTerminalCallScopeForTest(scope: CoroutineScope) {
        terminalCallScope = scope
    }

    // ── Active call idle timer (silence detection) ─────────────────────────

    fun notifyPttStarted() {
        // Both start and end recompute activity from the stored flags instead of trusting the
        // event.
        applyPttActivity(remotePttActiveForIdle || _localPttActive.value)
    }

    fun notifyPttEnded() {
        applyPttActivity(remotePttActiveForIdle || _localPttActive.value)
    }

    fun syncPttActivity(remotePttActive: Boolean, localPttActive: Boolean) {
        remotePttActiveForIdle = remotePttActive
        applyPttActivity(remotePttActive || localPttActive)
    }

    // 誰かが発言中なら idle タイマーを止め、そうでなければ再開する。
    private fun applyPttActivity(pttActive: Boolean) {
        val s = _state.value as? DirectCallUiState.Active ?: return
        // 最後のフラグだけ false に戻す
        _state.value = s.copy(s.component1(), s.component2(), s.component3(), s.component4(), false)
        if (pttActive) {
            cancelIdleTimers()
        } else {
            startIdleTimers(s.callId)
        }
    }

    companion object {
    }
}
