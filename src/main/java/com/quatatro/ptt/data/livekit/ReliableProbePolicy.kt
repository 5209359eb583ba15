package com.quatatro.ptt.data.livekit

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object ReliableProbePolicy {
    /**
     * Runs a Boolean probe until one attempt succeeds or every attempt has
     * returned `false` or thrown. Cancellation is rethrown rather than
     * treated as `false`.
     */
    suspend fun succeedsWithin(
        attempts: Int = 2,
        interAttemptDelayMs: Long = 0,
        probe: suspend (Int) -> Boolean,
    ): Boolean {
        // Bad arguments fail before any probe runs.
        require(attempts > 0) { "attempts must be positive" }
        require(interAttemptDelayMs >= 0) { "interAttemptDelayMs must not be negative" }

        // The probe sees attempts numbered from 1, and the delay runs only between attempts, never
        // before the first.
        repeat(attempts) { index ->
            if (index > 0 && interAttemptDelayMs > 0) {
                delay(interAttemptDelayMs)
            }
            if (
                try {
                    probe(index + 1)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A failed attempt counts as false; retry while attempts remain.
                    false
                }
            ) return true
        }

        return false
    }
}
