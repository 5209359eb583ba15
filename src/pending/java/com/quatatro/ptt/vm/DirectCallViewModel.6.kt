package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.dto.DirectCallDto
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException

class DirectCallViewModel(
    private val groupRepo: GroupRepository,
    private val tokenStore: TokenStore,
) : ViewModel() {

    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)
    private val authoritativeVoiceReadyCallIds = ConcurrentHashMap.newKeySet<String>()
    private val directReturnCallIdsInFlight = ConcurrentHashMap.newKeySet<String>()
    private var activationGeneration: Long = 0L
    private var noAnswerJob: Job? = null
    private var idleWarningJob: Job? = null
    private var idleReleaseJob: Job? = null

    // Polls the backend with backoff; afterwards waits out the rest of the window
    // and accepts only a readiness signal that arrived in the meantime.
    private suspend fun waitForAuthoritativeVoiceReady(call: DirectCallDto, generation: Long): Boolean {
        var elapsedMs = 0L
        for (delayMs in DIRECT_VOICE_READINESS_BACKOFF_MS) {
            if (delayMs > 0L) {
                delay(delayMs)
                elapsedMs += delayMs
            }
            if (!isCurrentActivation(call.callId, generation) || !isHealthyDirectRoom(call.conversationId)) {
                return false
            }
            // remove() consumes the readiness signal, so each one can satisfy only one wait.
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
            // Both fields must agree. A ready flag with any other reason keeps polling.
            if (readiness?.ready == true && readiness.reason == "ready") {
                authoritativeVoiceReadyCallIds.remove(call.callId)
                return true
            }
        }

        // The backoff steps sum to 2850 ms, above the 2500 ms cap, so after a full loop this is 0
        // and the last check runs without waiting.
        val remainingMs = (DIRECT_VOICE_READINESS_MAX_WAIT_MS - elapsedMs)
            .coerceAtLeast(0L)
        if (remainingMs > 0L) delay(remainingMs)
        return isCurrentActivation(call.callId, generation) &&
            isHealthyDirectRoom(call.conversationId) &&
            authoritativeVoiceReadyCallIds.remove(call.callId)
    }

    private fun isCurrentActivation(callId: String, generation: Long): Boolean {
        // A stale activation fails here if a newer generation started or the state left Connecting
        // for this call.
        return activationGeneration == generation &&
            (_state.value as? DirectCallUiState.Connecting)?.callId == callId
    }

    private fun startDirectReturnForCall(callId: String): Boolean {
        // add() returns false when a return for this call is already running, so duplicate starts
        // are refused.
        return directReturnCallIdsInFlight.add(callId)
    }

    internal fun finishDirectReturnForCall(callId: String) {
        directReturnCallIdsInFlight.remove(callId)
    }

    private suspend fun peerName(call: DirectCallDto): String {
        val myId = runCatching { tokenStore.getUserIdFlow().first() }.getOrNull()
        // If the user id cannot be read, myId is null and the caller's name is shown.
        return if (myId == call.callerUserId) call.targetName else call.callerName
    }

    private fun startNoAnswerTimer(callId: String) {
        cancelNoAnswerTimer()
        noAnswerJob = viewModelScope.launch {
            delay(20_000L)
            if (isCurrentCall(callId) && _state.value is DirectCallUiState.Calling) {
                // This runs in a separate coroutine so finish() does not wait on the network, and
                // a failed request is ignored.
                viewModelScope.launch {
                    runCatching { groupRepo.endDirectCall(callId, "no_answer") }
                }
                finish("no_answer")
            }
        }
    }

    private fun startIncomingExpiryTimer(callId: String) {
        // This shares noAnswerJob with the outgoing timer, so starting either one cancels the
        // other.
        cancelNoAnswerTimer()
        noAnswerJob = viewModelScope.launch {
            delay(20_000L)
            if (isCurrentCall(callId) && _state.value is DirectCallUiState.Incoming) {
                finish("missed_incoming")
            }
        }
    }

    private fun startIdleTimers(callId: String) {
        cancelIdleTimers()
        idleWarningJob = viewModelScope.launch {
            delay(12_000L)
            val active = _state.value as? DirectCallUiState.Active ?: return@launch
            if (active.callId == callId) _state.value = active.copy(idleWarning = true)
        }
        // Release fires 3 s after the 12 s warning. Both timers re-check that the same call is
        // still Active.
        idleReleaseJob = viewModelScope.launch {
            delay(15_000L)
            val active = _state.value as? DirectCallUiState.Active ?: return@launch
            if (active.callId == callId) {
                _state.value = DirectCallUiState.Releasing("idle_timeout", active.peerName)
                beginActiveReturn(active, "idle_timeout")
                endBackendDirectCallBestEffort(callId, "idle_timeout")
            }
        }
    }

    companion object {
        private val DIRECT_VOICE_READINESS_BACKOFF_MS = longArrayOf(
            0L, 100L, 250L, 500L, 1_000L, 1_000L,
        )
        private const val DIRECT_VOICE_READINESS_MAX_WAIT_MS = 2_500L
    }
}
