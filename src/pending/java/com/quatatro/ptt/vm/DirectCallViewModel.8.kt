package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import java.util.concurrent.CancellationException

class DirectCallViewModel(
    private val pttRepo: PttRepository,
    private val liveKit: PttLiveKitManager
) : ViewModel() {
    companion object {
        private const val VM_TAG = "DirectCallViewModel"
        private const val DIRECT_RELEASE_ATTEMPTS = 2
    }

    private val directLeaseIdsByPressSeq = mutableMapOf<Long, String>()
    private var requestedPressSeq = 0L

    private suspend fun stopLocalPttAfterConnectionLoss(active: DirectCallUiState.Active) {
        // Read once so every teardown step below uses the same press, even if requestedPressSeq
        // changes while this function is suspended.
        val seq = requestedPressSeq
        cancelDirectHeartbeat()
        cancelDirectTransmitWatchdog()
        markPressInactive(seq)

        // If muting fails, dropping the room is the fallback that stops the mic from staying live.
        runCatching { liveKit.muteMic() }.onFailure { muteError ->
            Log.e(VM_TAG, "[$VM_TAG] connection-loss mute failed; disconnecting voice room for privacy", muteError)
            runCatching { liveKit.disconnect() }.onFailure { e ->
                Log.w(VM_TAG, "[$VM_TAG] connection-loss privacy disconnect failed", e)
            }
        }
        // Failures are ignored so the floor release below still runs.
        runCatching { liveKit.publishPttState(false, seq = seq, requestSeq = seq) }
        releaseDirectFloorBestEffort(active, seq)
        notifyPttEnded()
    }

    private suspend fun releaseDirectFloorBestEffort(active: DirectCallUiState.Active, seq: Long) {
        // No lease recorded for this press means there is nothing to release.
        val leaseId = directLeaseIdsByPressSeq[seq] ?: return
        // Only the last 8 characters of the lease id are logged.
        val leaseSuffix = leaseId.takeLast(8)
        Log.d(
            VM_TAG,
            "event=direct_ptt.release.start callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix"
        )
        var lastError: Exception? = null
        // At most two attempts; a final failure is only logged, never thrown.
        repeat(DIRECT_RELEASE_ATTEMPTS) { index ->
            try {
                pttRepo.releaseDirect(active.conversationId, active.callId, leaseId)
                // Only drop the lease if it was not replaced while the release was in flight.
                if (directLeaseIdsByPressSeq[seq] == leaseId) {
                    directLeaseIdsByPressSeq.remove(seq)
                }
                Log.d(
                    VM_TAG,
                    "event=direct_ptt.release.done callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix attempt=${index + 1}"
                )
                return
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is never swallowed as a failed attempt.
                throw e
            } catch (e: Exception) {
                lastError = e
                if (index + 1 < DIRECT_RELEASE_ATTEMPTS) {
                    Log.w(
                        VM_TAG,
                        "event=direct_ptt.release.retry callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix attempt=${index + 1}",
                        e
                    )
                }
            }
        }
        Log.w(
            VM_TAG,
            "event=direct_ptt.release.failed callId=${active.callId} seq=$seq leaseSuffix=$leaseSuffix",
            lastError
        )
    }
}
