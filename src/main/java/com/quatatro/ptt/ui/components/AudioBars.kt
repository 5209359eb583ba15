/*
 * Draws a level meter as a row of bars, lighting bars from the left in proportion to the input
 * level; lit bars step up in height while unlit ones stay flat in the inactive color.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.ui.theme.InstrumentColors

@Composable
fun AudioBars(
    level: Float,
    active: Boolean,
    modifier: Modifier = Modifier,
    barCount: Int = 8,
    barWidth: Dp = 4.dp,
    barSpacing: Dp = 1.dp,
    maxHeight: Dp = 24.dp,
    minHeight: Dp = 2.dp,
    activeColor: Color = InstrumentColors.green,
    inactiveColor: Color = InstrumentColors.barOff
) {
    // Level is read as a 0..1 fraction and truncated: 0.5 with 8 bars lights 4, 0.12 lights none;
    // out-of-range values clamp, and an inactive meter lights nothing.
    val activeBars = if (active) (level * barCount).toInt().coerceIn(0, barCount) else 0

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Lit bar i gets height maxHeight*(i+1)/barCount, floored at minHeight, so with 24dp and 8
        // bars four lit bars are 3, 6, 9 and 12dp tall.
        repeat(barCount) { i ->
            val barHeight = if (i < activeBars) {
                (maxHeight * ((i + 1).toFloat() / barCount)).coerceAtLeast(minHeight)
            } else {
                minHeight
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = barSpacing / 2)
                    .size(barWidth, barHeight)
                    .background(if (i < activeBars) activeColor else inactiveColor)
            )
        }
    }
}
