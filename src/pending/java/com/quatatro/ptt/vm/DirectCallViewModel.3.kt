package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.util.PttVibrator
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Direct 1:1 call state machine.
class DirectCallViewModel(
    val pttRepo: PttRepository,
    private val liveKit: PttLiveKitManager,
    private val vibrator: PttVibrator
) : ViewModel() {

    private val _state: MutableStateFlow<DirectCallUiState>
    private val _localPttActive: MutableStateFlow<Boolean>

    // Client-generated seq; incremented once per press.
    private var pressSeq: Long = 0L
    private var requestedPressSeq: Long = 0L
    private var releasedPressSeq: Long = 0L
    // One lease id per physical press.
    private val directLeaseIdsByPressSeq = mutableMapOf<Long, String>()

    fun onPress() {
        val active = _state.value as? DirectCallUiState.Active ?: return
        // When there is no connection the press fails at once, and pressSeq and the lease map stay
        // unchanged.
        if (liveKit.connectionState.value != PttLiveKitManager.ConnState.CONNECTED) {
            playLocalTone(PttEvent.ACQUIRE_FAILED, 2, "direct_call_acquire_failed_tone")
            notifyPttEnded()
            return
        }
        // A press is still outstanding while requestedPressSeq is ahead of releasedPressSeq, so a
        // second press before release is ignored and no new seq is used.
        if (requestedPressSeq > releasedPressSeq) return
        // With pressSeq at 4, this press gets seq 5 and both counters move to 5.
        val seq = pressSeq + 1L
        pressSeq = seq
        requestedPressSeq = seq

        // Acquire the direct floor with a fresh lease id for this press.
        val leaseId = UUID.randomUUID().toString()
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
                val acquired = pttRepo.acquireDirect(active.conversationId, active.callId, leaseId)
                // A grant carrying a different lease id counts as a failure, because the floor
                // must belong to this press's own lease.
                if (!acquired.ok || acquired.leaseId != leaseId) {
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
                if (!isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    releaseDirectFloorBestEffort(active, seq)
                    return@launch
                }
                // Guard the mic unmute with a 2500ms timeout. If unmute timed out we have
                // no mic — do NOT play the PTT tone and do NOT flip direct PTT state to ON.
                val ok = withTimeoutOrNull(2_500L) { liveKit.unmuteMic() }
                // A null result means the 2500ms timeout ran out, and false means unmute failed;
                // both take the failure path.
                if (ok != true) {
                    markPressInactive(seq)
                    recoverDirectRoomAfterMicFailureIfNeeded(active, "direct_call_mic_unmute_timeout")
                    // When muting throws, disconnecting is the fallback so the mic is never left
                    // open.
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
                liveKit.publishPttState(true, seq = seq)
                pttPublished = true
                // Checked again after publishing, since the press can end while publishPttState
                // suspends. The ON state already sent is then cancelled.
                if (!isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    runCatching { liveKit.muteMic() }.onFailure { runCatching { liveKit.disconnect() } }
                    publishDirectCancelBestEffort(seq, "stale_after_start")
                    releaseDirectFloorBestEffort(active, seq)
                    return@launch
                }
                // Local PTT turns on only after the mic opens, the state is published and the
                // press is confirmed still wanted.
                _localPttActive.value = true
                Log.d(
                    "DirectCallViewModel",
                    "event=direct_ptt.tx.ready callId=${active.callId} seq=$seq leaseSuffix=${leaseId.takeLast(8)}"
                )
                startDirectHeartbeat(active, seq, leaseId)
                startDirectTransmitWatchdog(seq)
                playLocalTone(PttEvent.DIRECT_CALL_PTT_DOWN, 2, "direct_call_ptt_down_tone")
                // Press haptic as the mic opens.
                vibrator.press()
                notifyPttStarted()
            } catch (e: Exception) {
                // Before the floor is granted, only the lease entry exists to undo. After the
                // grant, the mic, any published state and the floor are reverted too.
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
                // The failure tone and end notice only fire if the press is still wanted.
                if (isPressStillWanted(seq)) {
                    markPressInactive(seq)
                    playLocalTone(PttEvent.ACQUIRE_FAILED, 2, "direct_call_acquire_failed_tone")
                    notifyPttEnded()
                }
            }
        }
    }

    companion object
}
