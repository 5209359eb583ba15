package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.diagnostics.PttTimingProbe
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "PttViewModel"

/**
 * 承接 onPress setup 阶段：acquire → unmute → publishPttState(start)。
 */
internal suspend fun PttViewModel.pressSetup(pressSeq: Long, gid: String) {
        // These flags tell the catch block what to undo: txSetupStarted means the floor is held,
        // and txPublished means the mic was unmuted.
        var txSetupStarted = false
        var txPublished = false
        try {
            PttTimingProbe.mark("floor_acquire_start", "seq" to pressSeq, "gid" to gid)
            val acquire = repo.acquire(gid)
            if (!acquire.ok || acquire.token == null) {
                _localPttActive.value = false
                val reason = acquire.reason ?: "抢麦失败"
                _state.value = PttUiState.Failed(reason)
                playLocalTone(
                    event = PttEvent.ACQUIRE_FAILED,
                    delayMs = 2,
                    cueId = "local_acquire_failed_tone"
                )
                if (reason.contains("麦已被占")) {
                    vibrator.denied()
                    // After 2 s this resets to Idle only if the same occupied-floor failure is
                    // still shown, so a newer state is never overwritten.
                    failedResetJob = viewModelScope.launch {
                        delay(2000)
                        val s = _state.value
                        if (s is PttUiState.Failed && s.reason.contains("麦已被占")) {
                            _state.value = PttUiState.Idle
                        }
                    }
                }
                return
            }
            txSetupStarted = true
            PttTimingProbe.mark("floor_acquired", "seq" to pressSeq, "gid" to gid)
            Log.d(TAG, "[TX_READY] floor_acquired seq=$pressSeq")
            suspend fun releaseAndFinish() {
                runCatching { repo.release(gid) }
                    .onFailure { Log.w(TAG, "[PttViewModel] unmute timeout cleanup release failed", it) }
                // Failed is shown only while this press is current, so a newer press's state is
                // left alone.
                if (isPressStillActive(pressSeq)) {
                    _state.value = PttUiState.Failed("开麦超时")
                }
                _pttStartElapsedMs.value = 0L
            }
            // 按下-松开极快时，acquire 期间整个 press 已被 stale → 不要去 unmute（防麦被开着）
            // 也不要 publishPttState(true)；直接释放 floor 收工。否则会出现"用户已松开，麦还热着"。
            if (!isPressStillActive(pressSeq)) {
                runCatching { repo.release(gid) }
                    .onFailure { Log.w(TAG, "[PttViewModel] stale acquire cleanup release failed", it) }
                // A release that arrived during acquire leaves Releasing behind, and with no
                // transmission started the UI goes straight back to Listening.
                if (_state.value is PttUiState.Releasing) {
                    _state.value = PttUiState.Listening
                }
                return
            }
            PttTimingProbe.mark("mic_unmute_start", "seq" to pressSeq, "gid" to gid)
            // withTimeoutOrNull yields null after 800 ms, and the block yields true only if
            // unmuteMic returns, so anything but true is treated as a failed unmute.
            val unmuted = withTimeoutOrNull(800L) {
                liveKit.unmuteMic()
                true
            }
            if (unmuted != true) {
                PttTimingProbe.mark("mic_unmute_timeout", "seq" to pressSeq, "gid" to gid)
                Log.w(TAG, "[PttViewModel] unmute timeout seq=$pressSeq, cleanup floor and fail safely")
                _localPttActive.value = false
                liveKit.recoverActiveRoom("ptt_mic_unmute_timeout")
                releaseAndFinish()
                return
            }
            PttTimingProbe.mark("mic_unmute_done", "seq" to pressSeq, "gid" to gid)
            Log.d(TAG, "[TX_READY] mic_unmuted seq=$pressSeq")
            // This is set right after the unmute and before the publish, so a throw from
            // publishPttState still sends the catch block down the mute path.
            txPublished = true
            // 二次 guard：unmute 期间用户可能已松开或 press 被新 press 顶替，此时补 mute 并收工。
            if (!isPressStillActive(pressSeq)) {
                // If the compensating mute fails, the room is disconnected so the mic cannot stay
                // live, and a silent restore is scheduled.
                runCatching { liveKit.muteMic() }
                    .onFailure { e ->
                        Log.e(
                            TAG,
                            "[PttViewModel] stale unmute compensation mute failed; " +
                                "disconnecting voice room for privacy",
                            e
                        )
                        runCatching { liveKit.disconnect() }
                            .onFailure { d ->
                                Log.w(TAG, "[PttViewModel] stale unmute compensation privacy disconnect failed", d)
                            }
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "stale_unmute_compensation_mute_failed")
                    }
                return
            }
            liveKit.publishPttState(true, publishedStartSeq = pressSeq)
            // maxOf keeps publishedStartSeq from moving backwards if an older press finishes
            // publishing late.
            publishedStartSeq = maxOf(publishedStartSeq, pressSeq)
            PttTimingProbe.mark("ptt_start_publish_queued", "seq" to pressSeq, "gid" to gid)
            Log.d(TAG, "[TX_READY] ptt_start_published seq=$pressSeq")

            // publish 后再过一次 guard：press 已 stale 时本地麦必须补 mute，并给对端补发 cancel，
            // 避免“用户已松开但本地还热着”。
            if (!isPressStillActive(pressSeq)) {
                // The compensating cancel takes a fresh release seq, and raising releasedPressSeq
                // makes later checks, including the catch block, treat this press as already
                // released.
                val compensationReleaseSeq = ++pttReleaseSeq
                releasedPressSeq = maxOf(releasedPressSeq, pressSeq)
                runCatching {
                    liveKit.publishPttCancel(
                        pressSeq = pressSeq,
                        releaseSeq = compensationReleaseSeq,
                        reason = "stale_after_start"
                    )
                }
                    .onFailure { Log.w(TAG, "[PttViewModel] stale ptt start compensation publish cancel failed", it) }
                runCatching { liveKit.muteMic() }
                    .onFailure { e ->
                        Log.e(
                            TAG,
                            "[PttViewModel] stale ptt start compensation mute failed; " +
                                "disconnecting voice room for privacy",
                            e
                        )
                        runCatching { liveKit.disconnect() }
                            .onFailure { d ->
                                Log.w(TAG, "[PttViewModel] stale ptt start compensation privacy disconnect failed", d)
                            }
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "stale_ptt_start_compensation_mute_failed")
                    }
                return
            }

            _localPttActive.value = true
            // The reliable-tone flag is consumed once, so only the first tone after it was set is
            // played reliably.
            val txToneReliable = reliableAcquireToneAfterDirectReturn
            if (txToneReliable) reliableAcquireToneAfterDirectReturn = false
            playLocalTone(
                event = PttEvent.ACQUIRE,
                cueId = "local_acquire_tone",
                reliable = txToneReliable
            )
            Log.d(TAG, "[TX_READY] tx_ready_tone seq=$pressSeq")
            _state.value = PttUiState.Speaking
            vibrator.press()

            startTransmitWatchdog(pressSeq)
            startHeartbeat(gid)
            startDurationTicker()
        } catch (e: Exception) {
            // 自身失败也得释放可能拿着的 floor。
            if (txSetupStarted) {
                runCatching { repo.release(gid) }
                    .onFailure { Log.w(TAG, "[PttViewModel] onPress: release floor after failed tx setup failed", it) }
            }
            if (txPublished) {
                runCatching { liveKit.muteMic() }
                    .onFailure { muteErr ->
                        Log.e(
                            TAG,
                            "[PttViewModel] onPress: mute after failed tx setup failed; " +
                                "disconnecting voice room for privacy",
                            muteErr
                        )
                        runCatching { liveKit.disconnect() }
                            .onFailure { d ->
                                Log.w(TAG, "[PttViewModel] onPress: privacy disconnect after failed tx setup failed", d)
                            }
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "press_setup_mute_failed")
                    }
            }
            // State is touched only if no release has covered this press yet, so a release that
            // already ran keeps the state it set.
            if (pressSeq > releasedPressSeq) {
                _localPttActive.value = false
                // The room is recovered only when the floor was held but the unmute never
                // completed, matching the unmute-timeout path.
                if (txSetupStarted && !txPublished) {
                    liveKit.recoverActiveRoom("ptt_mic_unmute_failed")
                }
                _state.value = PttUiState.Failed(if (txSetupStarted) "开麦失败，请重试" else "抢麦异常，请重试")
            }
        }
}
