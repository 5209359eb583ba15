/*
 * Immutable bundle of connection and channel status texts with the channel's connection state.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.livekit.PttLiveKitManager

data class RoomConnectionDisplay(
    val connectionStatusText: String,
    val channelState: PttLiveKitManager.ConnState,
    val channelStatusText: String
)
