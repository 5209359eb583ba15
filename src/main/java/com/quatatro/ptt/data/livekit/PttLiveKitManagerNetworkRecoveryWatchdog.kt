/*
 * Runs the network-recovery loop for a PttLiveKitManager. After an initial wait, each round waits
 * for a default network, then probes the existing room when a reconnect is not forced, or
 * otherwise reconnects with a recovery token under an 18-second timeout. The loop reads and writes
 * shared manager state: the connection state, the last disconnect reason, the armed flag and two
 * in-flight flags. Clearing networkRecoveryArmed elsewhere ends it at the next check. The finally
 * block resets both in-flight flags on every exit, whether by return, cancellation or exception.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

/**
 * Waits [delayMs], then probes or reconnects the room until recovery succeeds,
 * recovery is disarmed, or 12 reconnect attempts have failed.
 */
internal suspend fun PttLiveKitManager.networkRecoveryWatchdog(scope: CoroutineScope, delayMs: Long) {
    try {
        delay(delayMs)
        var attempt = 0
        // Both conditions are re-checked every round, so disarming recovery or cancelling the
        // scope stops the loop between attempts.
        while (scope.isActive && networkRecoveryArmed) {
            // Waiting for a network never increments attempt, so a long outage polls every 3
            // seconds without using up the 12-attempt budget.
            if (!isDefaultNetworkAvailable()) {
                Log.w("PttLiveKitManager", "[NetSwitch] recovery watchdog waiting: default network unavailable")
                delay(3_000L)
                continue
            }

            // The probe runs only when reconnect is not forced and a room is believed CONNECTED or
            // RECONNECTING. Any other state goes straight to a reconnect attempt.
            if (
                !forceReconnectOnRecovery &&
                _connectionState.value in setOf(
                    PttLiveKitManager.ConnState.CONNECTED,
                    PttLiveKitManager.ConnState.RECONNECTING
                )
            ) {
                when (probeConnectedRoomHealthOutcome("network_recovery_watchdog")) {
                    PttLiveKitManager.RoomHealthProbeOutcome.HEALTHY -> {
                        // This is captured before the next lines overwrite RECONNECTING with
                        // CONNECTED, which would otherwise make the check false.
                        val shouldReportReconnected = _connectionState.value == PttLiveKitManager.ConnState.RECONNECTING && networkUnavailablePrompted
                        if (_connectionState.value == PttLiveKitManager.ConnState.RECONNECTING) {
                            _connectionState.value = PttLiveKitManager.ConnState.CONNECTED
                        }
                        _lastDisconnectReason.value = null
                        clearNetworkRecovery(false)
                        if (shouldReportReconnected) {
                            notifyReconnectedOnce("network_recovery_watchdog")
                        }
                        return
                    }
                    // A stale probe ends the watchdog without clearing recovery or touching state.
                    PttLiveKitManager.RoomHealthProbeOutcome.STALE -> {
                        Log.d("PttLiveKitManager", "[NetSwitch] stop stale recovery watchdog probe")
                        return
                    }
                    // An unhealthy room falls through to the reconnect attempt below.
                    PttLiveKitManager.RoomHealthProbeOutcome.UNHEALTHY -> Unit
                }
            }

            networkRecoveryAttemptInFlight = true
            BackgroundPttTimeline.record(
                context,
                "network_recovery_attempt",
                "state" to _connectionState.value,
                "force" to forceReconnectOnRecovery
            )
            var shouldSurfaceReconnect = false
            var shouldPlayRecoveredTone = false
            // runCatching also captures the timeout and the missing-token IllegalStateException,
            // so both count as failed attempts.
            val result = runCatching {
                withTimeout(18_000L) {
                    val token = resolveRecoveryToken()
                        ?: throw IllegalStateException("no recovery token available")
                    shouldSurfaceReconnect = shouldSurfaceNetworkRecovery()
                    // onReconnecting fires only if the user was told the network was lost and the
                    // state is not already RECONNECTING, so it is not notified twice.
                    val shouldNotifyReconnecting = shouldSurfaceReconnect && networkUnavailablePrompted && _connectionState.value != PttLiveKitManager.ConnState.RECONNECTING
                    shouldPlayRecoveredTone = networkUnavailablePrompted
                    if (shouldSurfaceReconnect) {
                        _connectionState.value = PttLiveKitManager.ConnState.RECONNECTING
                        releaseCurrentAudioRoute()
                        if (shouldNotifyReconnecting) {
                            onReconnecting?.invoke()
                        }
                        Log.w("PttLiveKitManager", "[NetSwitch] watchdog reconnecting stale LiveKit room after network recovery")
                    } else {
                        Log.w("PttLiveKitManager", "[NetSwitch] silent room recovery reconnecting stale LiveKit room")
                    }
                    // This flag is set just before reconnecting. It is cleared on success or by
                    // the finally block.
                    networkRecoveryReconnectInFlight = true
                    reconnectActiveRoom(token, shouldSurfaceReconnect)
                }
            }

            if (result.isSuccess) {
                networkRecoveryAttemptInFlight = false
                networkRecoveryReconnectInFlight = false
                BackgroundPttTimeline.record(
                    context,
                    "network_recovery_success",
                    "surface" to shouldSurfaceReconnect,
                    "state" to _connectionState.value
                )
                _lastDisconnectReason.value = null
                clearNetworkRecovery(false)
                if (shouldPlayRecoveredTone) {
                    notifyReconnectedOnce("network_recovery_reconnect")
                }
                if (!shouldSurfaceReconnect) {
                    Log.d("PttLiveKitManager", "[NetSwitch] silent room recovery completed without surfacing reconnecting state")
                }
                return
            }

            val failure = result.exceptionOrNull()
            // Cancellation, other than an attempt timeout, ends the watchdog without counting an
            // attempt or changing connection state.
            if (failure is CancellationException && failure !is TimeoutCancellationException) {
                Log.d("PttLiveKitManager", "[NetSwitch] recovery watchdog cancelled; no retry log")
                return
            }

            // Only failed reconnects count. For example, the twelfth failure makes attempt 12,
            // which clears recovery and sets DISCONNECTED.
            attempt++
            if (attempt >= 12) {
                Log.e("PttLiveKitManager", "[NetSwitch] recovery watchdog exhausted after $attempt attempts")
                clearNetworkRecovery(false)
                _connectionState.value = PttLiveKitManager.ConnState.DISCONNECTED
                return
            }
            val reason = connectionFailureReason(failure)
            // EGL context creation failures always wait 30 seconds. Other failures take their
            // delay from the current attempt count.
            val retryDelayMs = if (isEglContextCreationFailure(failure)) {
                30_000L
            } else {
                networkRecoveryRetryDelayMs(attempt)
            }
            Log.e("PttLiveKitManager", "[NetSwitch] watchdog reconnect failed; attempt=$attempt will retry delayMs=$retryDelayMs reason=$reason", failure)
            // If recovery was disarmed during the failed attempt, the watchdog returns before
            // marking the state RECONNECTING.
            if (!networkRecoveryArmed) return
            _connectionState.value = PttLiveKitManager.ConnState.RECONNECTING
            _lastDisconnectReason.value = reason
            delay(retryDelayMs)
        }
    } finally {
        networkRecoveryAttemptInFlight = false
        networkRecoveryReconnectInFlight = false
    }
}
