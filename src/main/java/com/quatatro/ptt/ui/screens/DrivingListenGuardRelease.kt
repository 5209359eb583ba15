package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.quatatro.ptt.data.livekit.PttLiveKitManager

/**
 * The guard must not outlive the room page.
 */
internal class DrivingListenGuardRelease : DisposableEffectResult {
    /**
     * Does nothing when no manager is current.
     */
    override fun dispose() {
        PttLiveKitManager.current()
            ?.setDrivingListenGuardEnabled(false)
    }
}
