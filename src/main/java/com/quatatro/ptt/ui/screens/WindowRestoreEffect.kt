/*
 * Compose disposal hook that turns off keep-screen-on and puts back the orientation value it was
 * given.
 */
package com.quatatro.ptt.ui.screens

import android.app.Activity
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class WindowRestoreEffect(
    private val window: Window?,
    private val activity: Activity?,
    private val previousOrientation: Int,
) : DisposableEffectResult {

    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Each restore step is skipped independently when its window or activity is null.
        activity?.requestedOrientation = previousOrientation
    }
}
