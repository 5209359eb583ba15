package com.quatatro.ptt.vm

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.diagnostics.PttTimingProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class DirectCallViewModel(
    private val liveKit: PttLiveKitManager,
) : ViewModel() {
    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)
    private val _localPttActive = MutableStateFlow(false)

    private var pressSeq = 0L
    private var requestedPressSeq = 0L
    private var releasedPressSeq = 0L
    private var directHeartbeatJob: Job? = null
    private var directTransmitWatchdogJob: Job? = null
    private val directLeaseIdsByPressSeq = mutableMapOf<Long, String>()
    private val directCallRoles = mutableMapOf<String, String>()
    private val directConnectTimings = mutableMapOf<String, DirectLifecycleTiming>()
    private val directReturnTimings = mutableMapOf<String, DirectLifecycleTiming>()
    private val authoritativeVoiceReadyCallIds = mutableSetOf<String>()

    companion object

    private fun startDirectHeartbeat(
        active: DirectCallUiState.Active,
        seq: Long,
        leaseId: String,
    ) {
        cancelDirectHeartbeat()
        val callId = active.callId
        directHeartbeatJob = viewModelScope.launch {
            delay(10_000)
            // Each heartbeat renews only while this exact press is current: PTT still active, no
            // newer press requested, and the same lease still mapped to this seq. Otherwise it
            // stops without renewing or releasing.
            if (!_localPttActive.value || requestedPressSeq != seq || directLeaseIdsByPressSeq[seq] != leaseId) return@launch
            val current = _state.value as? DirectCallUiState.Active
            if (current?.callId != callId) return@launch
            // A timeout gives null and any other exception gives false, so both count as a failed
            // renewal.
            val renewedOk = try {
                withTimeoutOrNull(3_000) { renewed(active, leaseId) } == true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (renewedOk) {
                Log.d("DirectCallViewModel", "event=direct_ptt.heartbeat.renewed callId=$callId seq=$seq leaseSuffix=${leaseId.takeLast(8)}")
                // Success schedules the next renewal 10 s later, so renewal repeats for as long as
                // the same press and lease hold.
                startDirectHeartbeat(active, seq, leaseId)
                return@launch
            }
            directHeartbeatJob = null
            Log.w("DirectCallViewModel", "event=direct_ptt.heartbeat.failed callId=$callId seq=$seq leaseSuffix=${leaseId.takeLast(8)}")
            // Marked inactive before teardown, so the watchdog and later checks on
            // isPressStillWanted see this press as ended.
            markPressInactive(seq)
            // If muting throws, the room is disconnected so the mic cannot keep sending.
            runCatching { liveKit.muteMic() }.onFailure {
                runCatching { liveKit.disconnect() }
            }
            runCatching {
                liveKit.publishPttState(
                    active = false,
                    pressSeq = seq,
                    leaseVersion = seq,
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

    private fun startDirectTransmitWatchdog(seq: Long) {
        cancelDirectTransmitWatchdog()
        directTransmitWatchdogJob = viewModelScope.launch {
            // The warning tone plays at 115 s and the automatic release comes 5 s later, at 120 s.
            delay(5_000 + 110_000)
            if (!isPressStillWanted(seq) || !_localPttActive.value) return@launch
            playLocalTone(PttEvent.TRANSMIT_WARNING, priority = 2, reason = "direct_call_transmit_warning_tone")
            delay(5_000)
            if (isPressStillWanted(seq) && _localPttActive.value) {
                onRelease()
            }
        }
    }

    private fun cancelDirectTransmitWatchdog() {
        directTransmitWatchdogJob?.cancel()
        directTransmitWatchdogJob = null
    }

    private fun isPressStillWanted(seq: Long): Boolean {
        // True only for the newest requested press that has not been released, and only while a
        // call is Active.
        return requestedPressSeq == seq &&
            releasedPressSeq < seq &&
            _state.value is DirectCallUiState.Active
    }

    private fun markPressInactive(seq: Long) {
        // maxOf keeps releasedPressSeq from going down. For example, if it is 7 and this is seq 5,
        // it stays 7.
        releasedPressSeq = maxOf(releasedPressSeq, seq)
        _localPttActive.value = false
    }

    private fun recoverDirectRoomAfterMicFailureIfNeeded(active: DirectCallUiState.Active, reason: String) {
        // Recovery is skipped only when the room is ready and the local mic is already publishing.
        if (isHealthyDirectRoom(active) && liveKit.isLocalMicrophonePublishing(active.conversationId)) return
        liveKit.recoverActiveRoom(reason)
    }

    private fun isHealthyDirectRoom(active: DirectCallUiState.Active): Boolean {
        return isHealthyDirectRoom(active.conversationId)
    }

    private fun isHealthyDirectRoom(conversationId: String): Boolean {
        return liveKit.isRoomReadyForPtt(conversationId)
    }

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
        // The entry is removed, so each start logs at most one finish. A finish with no start is a
        // no-op.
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
        // The first start wins. Repeated starts do not reset the clock.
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

    private fun clearLocalPttState() {
        authoritativeVoiceReadyCallIds.clear()
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        _localPttActive.value = false
        // Both counters move to pressSeq, so any press up to now fails isPressStillWanted. For
        // example, pressSeq 12 sets both to 12, and 12 < 12 is false.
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

}
