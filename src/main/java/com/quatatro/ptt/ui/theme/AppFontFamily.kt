/*
 * Maps UI text to the platform default family and code-like text to monospace.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.ui.text.font.FontFamily

object AppFontFamily {
    val ui: FontFamily = FontFamily.Default
    val mono: FontFamily = FontFamily.Monospace
}
