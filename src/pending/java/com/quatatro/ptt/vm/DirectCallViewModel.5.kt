package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.dto.DirectCallDto
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.diagnostics.PttTimingProbe
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Members used here but declared elsewhere in the class:
//   private suspend fun waitForAuthoritativeVoiceReady(call: DirectCallDto, generation: Long): Boolean
//   private fun isCurrentActivation(callId: String, generation: Long): Boolean
//   private suspend fun peerName(call: DirectCallDto): String
//   private fun startIdleTimers(callId: String)
//   private suspend fun completePendingConnectingTerminal(callId: String)
//   private fun recordDirectConnectStart(callId: String, role: String)
//   private fun recordDirectConnectFinish(callId: String, result: String, reason: String? /* has a default */)
//   internal fun recordDirectReturnStart(callId: String, role: String, reason: String)
//   internal fun directCallRole(callId: String): String
//   internal fun clearLocalPttState()
//   private fun cancelNoAnswerTimer()
//   private fun cancelIdleTimers()
class DirectCallViewModel(
    internal val groupRepo: GroupRepository,
    internal val pttRepo: PttRepository,
    internal val liveKit: PttLiveKitManager,
) : ViewModel() {

    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)

    /** Local role of this user for each direct call id. */
    private val directCallRoles = mutableMapOf<String, String>()
    private val directRoomConnectInFlight = mutableSetOf<String>()
    private var activationGeneration: Long = 0L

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
        // Activation may start only from Idle, Calling or Incoming.
        if (current !is DirectCallUiState.Idle &&
            current !is DirectCallUiState.Calling &&
            current !is DirectCallUiState.Incoming
        ) {
            return
        }
        cancelNoAnswerTimer()
        cancelIdleTimers()
        val peer = peerName(call)
        // peerName suspends, so the state is checked again; a change during the lookup abandons
        // the transition and leaves the role map untouched.
        if (_state.value != expectedState) {
            return
        }
        directCallRoles[call.callId] = role
        recordDirectConnectStart(call.callId, role)
        _state.value = DirectCallUiState.Connecting(
            call.callId,
            peer,
            call.sourceGroupId,
            call.conversationId,
        )
        // Activation runs in its own coroutine so this method returns without waiting for the room
        // join.
        viewModelScope.launch {
            activateOrEndOnFailure(call)
        }
    }

    internal suspend fun activateOrEndOnFailure(call: DirectCallDto) {
        try {
            activate(call)
        } catch (e: Exception) {
            val stillConnecting = _state.value as? DirectCallUiState.Connecting
            // The UI already left Connecting for this call, so the backend call is not ended here;
            // only a pending terminal transition is completed.
            if (stillConnecting?.callId != call.callId) {
                completePendingConnectingTerminal(call.callId)
                return
            }
            // End the backend call so that the conversation and mic locks are released.
            Log.e(TAG, "[DirectCallViewModel] direct room activation failed; ending backend call to release locks", e)
            recordDirectConnectFinish(call.callId, result = "failed", reason = "room_activation_failed")
            cancelNoAnswerTimer()
            cancelIdleTimers()
            clearLocalPttState()
            // Muting is tried first; the room is disconnected only when muting throws.
            runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
            // A failed end is only logged; the state still moves to Returning.
            runCatching { groupRepo.endDirectCall(call.callId) }
                .onFailure { Log.w(TAG, "[DirectCallViewModel] end direct call after activation failure failed", it) }
            val returnRole = directCallRole(call.callId)
            recordDirectReturnStart(call.callId, returnRole, reason = "activation_failed")
            _state.value = DirectCallUiState.Returning(
                callId = call.callId,
                sourceGroupId = call.sourceGroupId,
                reason = "activation_failed",
                peerName = stillConnecting.peerName,
                message = "私密呼叫连接失败，请稍后再试。",
            )
        }
    }

    private suspend fun activate(call: DirectCallDto) {
        // Each activation takes a new generation, so an older activation still waiting on voice
        // readiness fails isCurrentActivation and cannot mark the call Active.
        val activationId = activationGeneration + 1L
        activationGeneration = activationId
        cancelNoAnswerTimer()
        val peer = peerName(call)
        val speakerToken = pttRepo.speakerToken(call.conversationId, call.callId)
        // The token fetch and peer lookup suspend, so the call may have left Connecting meanwhile;
        // no room join is started in that case.
        val stillConnecting = _state.value as? DirectCallUiState.Connecting
        if (stillConnecting?.callId != call.callId) {
            return
        }
        // Joining the local room is only marked; the call turns active after the
        // authoritative voice-ready signal.
        directRoomConnectInFlight.add(call.callId)
        try {
            liveKit.connectAsSpeaker(speakerToken, call.conversationId)
        } finally {
            // The in-flight mark is cleared even when the connect throws, so a failed join never
            // stays marked.
            directRoomConnectInFlight.remove(call.callId)
        }
        val currentConnecting = _state.value as? DirectCallUiState.Connecting
        // If the state moved on during the join, any terminal transition left pending for this
        // call is finished here instead of going Active.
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
        // A timeout is thrown, not returned, so activateOrEndOnFailure ends the backend call and
        // shows the failure.
        if (!waitForAuthoritativeVoiceReady(call, activationId)) {
            throw IllegalStateException("Direct call authoritative voice readiness timed out")
        }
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
            muted = false,
        )
        startIdleTimers(call.callId)
    }

    companion object {
        private const val TAG = "DirectCallViewModel"
    }
}
