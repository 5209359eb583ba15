package com.quatatro.ptt.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Size, border widths and colors of the PTT ring for each ring state.
 */
object PttRingDefaults {
    // Ring overall size
    val size: Dp = 280.dp

    // Border widths
    val ringWidthIdle: Dp = 2.dp
    /**
     * Pressed and connecting rings are one dp thicker than idle.
     */
    val ringWidthPressed: Dp = 3.dp
    val ringWidthConnecting: Dp = 3.dp

    // Border colors
    val colorIdle: Color = Color(0xFFF98136)
    /**
     * Pressed matches the stable transmit color; connecting and emergency reuse the idle color.
     */
    val colorPressed: Color = Color(0xFFF5564B)
    val colorConnecting: Color = Color(0xFFF98136)
    val colorTxPressedEarly: Color = Color(0xFFFEF6F3)
    val colorTxPressedStable: Color = Color(0xFFF5564B)
    val colorDisconnected: Color = Color(0xFF666666)
    val colorEmergency: Color = Color(0xFFF98136)

    // Fill colors under the ring
    val colorFillIdle: Color = Color(0xFFFEF7F0)
    /**
     * Idle, connecting and emergency share one fill; pressed and both transmit states share
     * another.
     */
    val colorFillPressed: Color = Color(0xFFFEF6F3)
    val colorFillConnecting: Color = Color(0xFFFEF7F0)
    val colorFillTxPressedEarly: Color = Color(0xFFFEF6F3)
    val colorFillTxPressedStable: Color = Color(0xFFFEF6F3)
    val colorFillDisconnected: Color = Color(0xFFF5F5F5)
    val colorFillEmergency: Color = Color(0xFFFEF7F0)
}
