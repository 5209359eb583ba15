/*
 * After the delay, clears the pending job and backoff slot under the lock, then forces a reconnect
 * only if groups are still watched or joined and the socket is missing or disconnected.
 */
package com.quatatro.ptt.data

import android.util.Log
import kotlinx.coroutines.delay

// Outer retry once the socket manager has given up reconnecting.
internal suspend fun PresenceRepository.scheduleReconnectAfterExhaustion(delayMs: Long) {
    delay(delayMs)
    synchronized(reconnectBackoffLock) {
        reconnectExhaustedJob = null
        reconnectBackoff.markAttemptFinished()
    }
    if (watchedGroups.isEmpty() && joinedGroups.isEmpty()) return
    val activeSocket = socket
    if (activeSocket == null || !activeSocket.connected()) {
        Log.w(
            "PresenceRepository",
            "[presence] reconnect exhausted; outer retry delayMs=$delayMs"
        )
        forceReconnect("reconnect_exhausted")
    }
}
