package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the observer from the owner's lifecycle when the effect leaves composition.
class DisposableOrNull(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the lifecycle keeps the observer registered after the composable
        // that added it is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
