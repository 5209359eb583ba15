/*
 * Ties each card elevation level to the matching AppElevation Dp, which callers read through
 * value.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.ui.unit.Dp
import com.quatatro.ptt.ui.theme.AppElevation

enum class CardElevation(val value: Dp) {
    Level0(AppElevation.level0),
    Level1(AppElevation.level1),
    Level2(AppElevation.level2),
    Level3(AppElevation.level3)
}
