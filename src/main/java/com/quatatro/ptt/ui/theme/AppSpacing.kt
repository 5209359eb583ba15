/*
 * Spacing in dp: spaceN is N × 4.dp, so space6 is 24.dp.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.ui.unit.dp

object AppSpacing {
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space6 = 24.dp
    val space8 = 32.dp
    val space12 = 48.dp
}
