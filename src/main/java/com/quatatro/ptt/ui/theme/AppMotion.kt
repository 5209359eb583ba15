/*
 * Shared easing curve and animation durations, given in milliseconds as plain Ints.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

object AppMotion {
    val easeOut = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    const val fastMs = 100
    const val normalMs = 200
    const val slowMs = 300
}
