/*
 * Holds the fixed height, track background and fallback fill colour that VUBar reads.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * VU bar constants.
 */
object VUBarDefaults {
    val Height = 4.dp
    val Bg = Color(0xFFE0E0E0)
    val Fill = Color(0xFF00C853)
}
