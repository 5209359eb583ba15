/*
 * Compose-observable tone flags for one room; the channel-ready tone starts armed per the
 * constructor argument, while the reconnect-ready tone always starts disarmed.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RoomToneGroupState(
    val returningToExistingRoom: Boolean,
    channelReadyInitiallyArmed: Boolean,
) {
    var channelReadyToneArmed by mutableStateOf(channelReadyInitiallyArmed)
    var reconnectReadyToneArmed by mutableStateOf(false)
}
