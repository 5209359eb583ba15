/*
 * Bundles what the PTT ring shows: ring state, center title and subtitle, and signal level.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.PttRingState

data class RoomPttDisplay(
    val ringState: PttRingState,
    val centerText: String,
    val centerSubtitle: String,
    val signalLevel: Float
)
