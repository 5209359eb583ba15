/*
 * Waits 300 ms after a communication device request, then logs whether AudioManager's current
 * communication device matches the requested one by id; it only logs and changes nothing.
 */
package com.quatatro.ptt.data.livekit

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import kotlinx.coroutines.delay

private suspend fun verifyCommunicationDeviceSelected(
    audioManager: AudioManager,
    requestedDevice: AudioDeviceInfo,
    reason: String,
) {
    delay(300)
    val currentDevice = audioManager.communicationDevice
    Log.d(
        "PttLiveKitManager",
        "[audio-route] communication device settled " +
            "requested=${requestedDevice.type} " +
            "selected=${currentDevice?.type} " +
            "matched=${currentDevice?.id == requestedDevice.id} " +
            "reason=${reason}_300ms",
    )
}
