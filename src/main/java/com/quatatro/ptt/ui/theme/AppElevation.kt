/*
 * Elevation steps in dp, doubling from level1.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.ui.unit.dp

object AppElevation {
    val level0 = 0.dp
    val level1 = 1.dp
    val level2 = 2.dp
    val level3 = 4.dp
    val level4 = 8.dp

    // Aliases
    val sm = level2
    /**
     * Aliases skip level1: sm is 2.dp, md 4.dp.
     */
    val md = level3
    val lg = level4
}
