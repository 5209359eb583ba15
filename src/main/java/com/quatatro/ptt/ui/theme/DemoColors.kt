package com.quatatro.ptt.ui.theme

import androidx.compose.ui.graphics.Color

// Plain tints for the component demo's icons: the accent, the instrument amber and the muted grey.
val Primary = Color(0xFFFF9D24)
val Warning = Color(0xFFFFAA00)
val Muted = Color(0xFF8C8C8C)
