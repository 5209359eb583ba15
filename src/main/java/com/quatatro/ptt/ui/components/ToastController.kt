package com.quatatro.ptt.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Toast helper that wraps `SnackbarHostState`. `type` and `durationMs` are
 * accepted but not used; snackbars are always shown with
 * `SnackbarDuration.Short`.
 */
class ToastController(private val host: SnackbarHostState) {
    suspend fun show(message: String, type: ToastType = ToastType.Info, durationMs: Long = 3000) {
        // `showSnackbar` suspends until the snackbar is dismissed, so callers wait roughly the
        // short duration per message.
        host.showSnackbar(
            message = message,
            duration = SnackbarDuration.Short,
        )
    }
}
