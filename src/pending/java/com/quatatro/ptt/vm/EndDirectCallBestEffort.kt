package com.quatatro.ptt.vm

import android.util.Log

private suspend fun DirectCallViewModel.endDirectCallBestEffort(
    callId: String,
    reason: String,
) {
    // Failures are logged, not rethrown, so callers continue; reason only labels the log.
    runCatching { groupRepo.endDirectCall(callId) }.onFailure { error ->
        Log.w(
            "DirectCallViewModel",
            "[DirectCallViewModel] backend direct call end failed reason=$reason callId=$callId",
            error,
        )
    }
}
