/*
 * Gathers per-room transient UI state as Compose-observable properties, so any composable reading
 * them recomposes when a caller assigns a new value.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RoomTransientState(
    initialMicPermission: Boolean,
    initialNotificationPermission: Boolean,
) {
    var retryCount by mutableStateOf(0)
    var consumedInitialDirectCallTarget by mutableStateOf(false)
    var directCallLocalStartedAtMs by mutableStateOf<Long?>(null)
    /**
     * Captured once from System.currentTimeMillis() at construction; it changes only when a caller
     * assigns it.
     */
    var nowMs by mutableStateOf(System.currentTimeMillis())
    var channelEventMessage by mutableStateOf<String?>(null)
    var directCallReturnNotice by mutableStateOf<String?>(null)
    var remoteEmergencyReceivedAtMs by mutableStateOf(0L)
    var remoteEmergencyExpired by mutableStateOf(false)
    var leavingRoom by mutableStateOf(false)
    /**
     * Both permission flags start from the constructor arguments; nothing here re-checks them
     * later.
     */
    var hasMicPermission by mutableStateOf(initialMicPermission)
    var hasNotifPermission by mutableStateOf(initialNotificationPermission)
    var prevRemoteSpeaker by mutableStateOf<String?>(null)
    var lastDirectCallSoundKey by mutableStateOf<String?>(null)
    var hasObservedOverlayToneState by mutableStateOf(false)
}
