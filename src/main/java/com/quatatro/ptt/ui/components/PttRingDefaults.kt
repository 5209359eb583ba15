package com.quatatro.ptt.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Size, border widths and colors of the PTT ring for each ring state.
 */
object PttRingDefaults {
    // Ring overall size
    val Size: Dp = 280.dp

    // Border widths
    val RingWidthIdle: Dp = 2.dp
    /**
     * Pressed and connecting rings are one dp thicker than idle.
     */
    val RingWidthPressed: Dp = 3.dp
    val RingWidthConnecting: Dp = 3.dp

    // Border colors
    val ColorIdle: Color = Color(0xFFF98136)
    /**
     * Pressed matches the stable transmit color; connecting and emergency reuse the idle color.
     */
    val ColorPressed: Color = Color(0xFFF5564B)
    val ColorConnecting: Color = Color(0xFFF98136)
    val ColorTxPressedEarly: Color = Color(0xFFFEF6F3)
    val ColorTxPressedStable: Color = Color(0xFFF5564B)
    val ColorDisconnected: Color = Color(0xFF666666)
    val ColorEmergency: Color = Color(0xFFF98136)

    // Fill colors under the ring
    val ColorFillIdle: Color = Color(0xFFFEF7F0)
    /**
     * Idle, connecting and emergency share one fill; pressed and both transmit states share
     * another.
     */
    val ColorFillPressed: Color = Color(0xFFFEF6F3)
    val ColorFillConnecting: Color = Color(0xFFFEF7F0)
    val ColorFillTxPressedEarly: Color = Color(0xFFFEF6F3)
    val ColorFillTxPressedStable: Color = Color(0xFFFEF6F3)
    val ColorFillDisconnected: Color = Color(0xFFF5F5F5)
    val ColorFillEmergency: Color = Color(0xFFFEF7F0)
}
