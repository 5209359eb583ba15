package com.quatatro.ptt

/**
 * A fresh launch (no restored state) is always pending. Restored state without a saved flag counts
 * as already decided.
 */
fun initialLaunchDecisionPending(
    hasRestoredState: Boolean,
    restoredPending: Boolean?,
): Boolean {
    return when {
        !hasRestoredState -> true
        restoredPending != null -> restoredPending
        else -> false
    }
}

/**
 * Logout is always marked, even when the LiveKit disconnect throws.
 */
suspend fun closePttBeforeLogout(
    disconnectLiveKit: suspend () -> Unit,
    markRuntimeLoggedOut: () -> Unit,
) {
    try {
        disconnectLiveKit()
    } catch (e: Exception) {
        // A failed disconnect does not stop the logout.
    }
    markRuntimeLoggedOut()
}
