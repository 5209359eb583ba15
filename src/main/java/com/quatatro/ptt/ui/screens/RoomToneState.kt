/*
 * Keeps Compose snapshot state for room tones: millisecond timestamps that stay 0L until assigned,
 * plus observable maps that record a time per string key or per PttEvent.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import com.quatatro.ptt.audio.PttEvent

class RoomToneState {
    var uiToneSuppressionUntilMs by mutableStateOf(0L)
    var directCallReturnSuppressUntilMs by mutableStateOf(0L)
    var lastChannelReadyToneMs by mutableStateOf(0L)
    var lastChannelReadyToneGroupId by mutableStateOf<String?>(null)
    var lastReconnectReadyToneMs by mutableStateOf(0L)
    var lastPttPressMs by mutableStateOf(0L)
    val remoteSpeakerStartMs = mutableStateMapOf<String, Long>()
    val lastRxEndToneMs = mutableStateMapOf<String, Long>()
    val lastNetworkToneMs = mutableStateMapOf<PttEvent, Long>()

    /** Unique owner id for the sound callback registered by this screen instance. */
    val soundCallbackOwnerId: String = "RoomScreen:${System.nanoTime()}"
}
