/*
 * Decides whether a remote audio level update should be emitted, clamping levels to 0..1 and
 * throttling by elapsed time since the last emission and by how much the level changed.
 */
package com.quatatro.ptt.data.livekit

import kotlin.math.abs

object RemoteAudioLevelMonitor {
    const val MIN_EMIT_INTERVAL_MS = 200L
    const val MAX_SILENCE_INTERVAL_MS = 1_000L

    fun normalize(level: Float): Float = level.coerceIn(0f, 1f)

    fun shouldEmit(
        previous: Float,
        next: Float,
        lastEmittedAtMs: Long?,
        nowMs: Long,
        minDelta: Float = 0.02f,
        minEmitIntervalMs: Long = MIN_EMIT_INTERVAL_MS,
        maxSilenceIntervalMs: Long = MAX_SILENCE_INTERVAL_MS,
    ): Boolean {
        val normalizedPrevious = normalize(previous)
        val normalizedNext = normalize(next)
        if (lastEmittedAtMs == null) return true
        // A switch between silence and any sound emits at once, whatever the interval; for
        // example, 0 to 0.01 emits.
        if ((normalizedPrevious == 0f) != (normalizedNext == 0f)) return true

        val elapsedMs = nowMs - lastEmittedAtMs
        // A clock that went backwards suppresses emission.
        if (elapsedMs < 0) return false

        // Always emit after the maximum interval; otherwise throttle by
        // minimum interval and level change.
        if (elapsedMs >= maxSilenceIntervalMs) return true
        if (elapsedMs < minEmitIntervalMs) return false
        return abs(normalizedNext - normalizedPrevious) >= minDelta
    }
}
