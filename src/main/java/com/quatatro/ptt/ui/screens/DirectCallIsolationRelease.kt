/*
 * Compose disposal hook that turns off direct-call voice isolation and clears the recovery token
 * provider.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.quatatro.ptt.data.livekit.PttLiveKitManager

internal class DirectCallIsolationRelease(
    private val manager: PttLiveKitManager?,
) : DisposableEffectResult {
    override fun dispose() {
        // Both calls are skipped when no manager was supplied.
        manager?.setDirectCallVoiceIsolation(false)
        manager?.setForegroundRecoveryTokenProvider(null)
    }
}
