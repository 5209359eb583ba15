package com.quatatro.ptt.data.memory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Asks for heap compaction while the connected room sits idle: once a minute after [start], and
 * once a few seconds after [nudgeSoon]. [stop] ends both.
 */
class PttRoomMemoryJanitor(
    private val scope: CoroutineScope,
    private val isRoomIdle: () -> Boolean,
    private val areSpectrumProducersInactive: () -> Boolean,
    private val onCompact: () -> Unit,
) {
    private var loopJob: Job? = null
    private var nudgeJob: Job? = null

    fun start() {
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                delay(CHECK_INTERVAL_MS)
                compactIfIdle()
            }
        }
    }

    fun nudgeSoon() {
        // Only while started, so a nudge never outlives the room.
        if (loopJob?.isActive != true) return
        nudgeJob?.cancel()
        nudgeJob = scope.launch {
            delay(NUDGE_DELAY_MS)
            compactIfIdle()
        }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
        nudgeJob?.cancel()
        nudgeJob = null
    }

    private fun compactIfIdle() {
        if (isRoomIdle() && areSpectrumProducersInactive()) onCompact()
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 60_000L
        const val NUDGE_DELAY_MS = 5_000L
    }
}
