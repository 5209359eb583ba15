package com.quatatro.ptt.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixes the height of Button; padding, radius and text size follow it there.
 */
enum class ButtonSize(val heightDp: Dp) { Sm(32.dp), Md(40.dp), Lg(48.dp) }
