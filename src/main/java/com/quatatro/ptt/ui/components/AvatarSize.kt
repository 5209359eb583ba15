package com.quatatro.ptt.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The diameter of Avatar; the initial's font size grows with it.
 */
enum class AvatarSize(val value: Dp) { Sm(32.dp), Md(40.dp), Lg(56.dp) }
