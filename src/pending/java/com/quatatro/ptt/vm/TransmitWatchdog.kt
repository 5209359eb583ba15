package com.quatatro.ptt.vm

import android.util.Log

import com.quatatro.ptt.audio.PttEvent

import kotlinx.coroutines.delay

internal suspend fun PttViewModel.transmitWatchdog(maxSeconds: Int, pressSeq: Long) {
    val warningLeadMs = 5_000L
    // The warning comes 5 s before the limit, so maxSeconds 30 warns at 25 s. Below 5, it warns at
    // once.
    val warningAt = ((maxSeconds - 5).coerceAtLeast(0) * 1000L)
    delay(warningAt)
    // A newer press changes the sequence, so this stale watchdog stops here.
    if (!isPressStillActive(pressSeq)) return
    _transmitProtectionWarning.value = true
    playLocalTone(PttEvent.TRANSMIT_WARNING, 2, "local_transmit_warning_tone")
    delay(warningLeadMs)
    if (!isPressStillActive(pressSeq)) return

    Log.w("PttViewModel", "[PttViewModel] transmit watchdog auto-release seq=$pressSeq")
    onRelease()
}
