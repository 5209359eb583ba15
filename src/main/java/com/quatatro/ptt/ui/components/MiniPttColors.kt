/*
 * Holds fixed colors for the background, mic icon and text of the mini PTT control, one value per
 * state: idle, pressed, transitioning, docked and teaching.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.ui.graphics.Color

internal object MiniPttColors {

    // Background per 状態
    val BgIdle: Color = Color(0xFFF5F5F5)
    /**
     * Pressed is paired with light mic and text colors, while most other states use dark grays.
     */
    val BgPressed: Color = Color(0xFFF5564B)
    val BgTransitioning: Color = Color(0xFFF5F5F5)
    val BgDocked: Color = Color(0xFFF5F5F5)
    val BgTeaching: Color = Color(0xFFFEF7F0)

    // Mic アイコン per 状態
    val MicIdle: Color = Color(0xFF666666)
    val MicPressed: Color = Color(0xFFFEF6F3)
    val MicTransitioning: Color = Color(0xFF888888)
    val MicDocked: Color = Color(0xFF666666)
    val MicTeaching: Color = Color(0xFFF98136)

    // Text per 状態
    val TextIdle: Color = Color(0xFF666666)
    val TextPressed: Color = Color(0xFFFFFFFF)
    val TextTransitioning: Color = Color(0xFF666666)
    val TextDocked: Color = Color(0xFF666666)
    val TextTeaching: Color = Color(0xFF666666)
}
