/*
 * Compose disposal hook that removes sound callbacks registered under this screen's tone owner id.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.quatatro.ptt.data.livekit.PttLiveKitManager

internal class SoundCallbackDetach(
    private val manager: PttLiveKitManager?,
    private val scope: RoomScreenScope,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null manager there is nothing to detach.
        manager?.detachSoundCallbacks(scope.tone.soundCallbackOwnerId)
    }
}
