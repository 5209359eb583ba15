/*
 * Hands out escalating reconnect delays, by default 5s, 15s, 30s, then 60s repeated; reset
 * restarts at the first.
 */
package com.quatatro.ptt.data

class PresenceReconnectBackoff(private val delaysMs: LongArray = longArrayOf(5_000L, 15_000L, 30_000L, 60_000L)) {
    private var nextDelayIndex = 0
    private var scheduled = false

    @Synchronized
    fun nextDelayOrNull(): Long? {
        // Null while a delay is outstanding, until markAttemptFinished clears it.
        if (scheduled) return null
        scheduled = true
        val delay = delaysMs[nextDelayIndex.coerceAtMost(delaysMs.lastIndex)]
        if (nextDelayIndex < delaysMs.lastIndex) nextDelayIndex += 1
        return delay
    }

    @Synchronized fun markAttemptFinished() { scheduled = false }
    @Synchronized fun reset() { nextDelayIndex = 0; scheduled = false }
}
