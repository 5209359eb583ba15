/*
 * Corner radii in dp, from none (square) up to full.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.ui.unit.dp

object AppRadius {
    val none = 0.dp
    val sm = 2.dp
    val md = 4.dp
    val lg = 8.dp
    val full = 9999.dp
}
