/*
 * Draws a row of vertical amplitude bars inside a rounded, translucent box, with a TX or RX label
 * on the right. A Canvas centres barCount bars horizontally and anchors each to the bottom edge.
 * Each bar's height scales with the sample at the same index, and indices past the array read as
 * zero. A bar shows the accent gradient only when active and its sample exceeds 0.01; otherwise it
 * is a 2-pixel dim stub.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatatro.ptt.ui.theme.InstrumentColors

/**
 * Live mic/loudspeaker waveform. Renders the first [barCount] values of the
 * amplitude array passed in, one bar each.
 *
 * @param samples normalised amplitude values 0..1. Missing values and an
 *                empty array → flat dim bars.
 * @param active  whether to render in signal or dim mode.
 * @param isTx    use orange for TX, green for RX.
 */
@Composable
fun SpectrumBar(
    samples: FloatArray,
    active: Boolean,
    isTx: Boolean,
    modifier: Modifier = Modifier,
    barCount: Int = 32,
    barWidth: Dp = 4.dp,
    barGap: Dp = 2.dp,
    height: Dp = 64.dp,
) {
    // The accent is picked once so the bars and the label share the same TX or RX colour.
    val accent = if (isTx) InstrumentColors.orange else InstrumentColors.green
    val divider = InstrumentColors.divider
    // The extra 16dp matches the 8dp vertical padding above and below, so the Canvas inside still
    // gets the full height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height + 16.dp)  // padding for the boxed look
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x0DFFFFFF))
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(height),
            ) {
                val w = size.width
                val h = size.height
                val barW = barWidth.toPx()
                val gap = barGap.toPx()
                // The width of the whole bar group leaves out the trailing gap: 32 bars of 4px
                // with 2px gaps give 32*6-2 = 190px.
                val total = barCount * (barW + gap) - gap
                // This centres the group. If the group is wider than the canvas, startX goes
                // negative and the bars spill equally past both sides.
                val startX = (w - total) / 2f

                for (i in 0 until barCount) {
                    // Out-of-range samples are clamped to 0..1, and bars past samples.size get
                    // zero, so an empty array draws all flat bars.
                    val amp = if (i < samples.size) samples[i].coerceIn(0f, 1f) else 0f
                    // Height is in pixels, not dp: with h=64px, amp 0.5 gives 32px, and amp 0.02
                    // gives 1.28px, which is raised to the 2px floor.
                    val bh = if (active && amp > 0.01f) (h * amp).coerceAtLeast(2f) else 2f
                    val x = startX + i * (barW + gap)
                    // Subtracting from the canvas height makes bars grow upward from the bottom
                    // edge.
                    val y = h - bh
                    // Active bars fade from full accent at the top to 55% alpha at the bottom; the
                    // dim brush uses two identical stops, so it renders as a flat fill.
                    drawRect(
                        brush = if (active && amp > 0.01f) Brush.verticalGradient(
                            colors = listOf(accent, accent.copy(alpha = 0.55f)),
                            startY = y,
                            endY = y + bh,
                        ) else Brush.verticalGradient(
                            colors = listOf(divider.copy(alpha = 0.4f), divider.copy(alpha = 0.4f)),
                            startY = y,
                            endY = y + bh,
                        ),
                        topLeft = Offset(x, y),
                        size = androidx.compose.ui.geometry.Size(barW, bh),
                    )
                }
            }
            // Right-side label
            Text(
                text = if (isTx) "TX" else "RX",
                color = if (active) accent else InstrumentColors.textMuted,
                fontSize = 10.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
