package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Effect result that, on dispose, puts the status bar icon appearance back to the
 * value captured earlier. Nothing is restored when no value or no controller was available.
 */
class SystemBarsRestore(
    private val wasLight: Boolean?,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // A null wasLight leaves the status bar as it is, and a null controller makes the call do
        // nothing.
        if (wasLight != null) {
            controller?.setAppearanceLightStatusBars(wasLight)
        }
    }
}
