package com.quatatro.ptt.vm

import android.util.Log

/**
 * Request the server-authorized timeout; a failed request is only logged.
 */
internal suspend fun DirectCallViewModel.requestDirectCallTimeout(callId: String) {
    // Errors never reach the caller, so it cannot tell whether the server applied the timeout.
    runCatching { groupRepo.timeoutDirectCall(callId) }
        .onFailure { Log.w("DirectCallViewModel", "[DirectCall] authoritative timeout request failed", it) }
}
