/*
 * Calls a token provider and returns its non-blank token, or null when it gives null, a blank
 * string or throws; cancellation is rethrown so the coroutine still stops.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log

import java.util.concurrent.CancellationException

private suspend fun probeFreshToken(
    provider: suspend () -> String?,
    reason: String,
): String? =
    try {
        provider()?.takeIf { it.isNotBlank() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("PttLiveKitManager", "[ConnectedHealthProbe] token probe failed reason=$reason: ${error.message}")
        null
    }
