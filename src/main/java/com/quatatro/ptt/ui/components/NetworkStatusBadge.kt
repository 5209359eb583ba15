/*
 * Renders a compact network-quality badge: five signal bars followed by a latency readout. The
 * quality is mapped once to a tone and a count of lit bars. The tone picks one colour, which is
 * shared by the lit bars and the latency text, so the two always match.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.theme.InstrumentColors

@Composable
fun NetworkStatusBadge(
    quality: ConnectionQuality,
    latencyMs: Long?,
    modifier: Modifier = Modifier
) {
    // Tone and activeBars both come from this single lookup, so the bar count and the colour are
    // derived from the same quality value.
    val visual = NetworkQualityVisuals.fromBadge(quality)
    // This when has no else branch, so it must cover every tone; a new tone will not compile until
    // it is given a colour here.
    val qualityColor = when (visual.tone) {
        NetworkQualityTone.GOOD -> InstrumentColors.green
        NetworkQualityTone.WARNING -> InstrumentColors.orange
        NetworkQualityTone.LOST -> InstrumentColors.red
        NetworkQualityTone.UNKNOWN -> Color(0xFF999999)
    }
    // A missing latency shows "N/A"; otherwise the raw value is printed, e.g. 42 becomes "42 ms"
    // and 0 becomes "0 ms".
    val latencyText = if (latencyMs == null) "N/A" else "${latencyMs} ms"

    // Clip comes before background so the fill stays inside the rounded corners. Padding comes
    // last so it lies inside the fill.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x0DFFFFFF))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // 5 signal bars of increasing height
        Row(
            modifier = Modifier.height(14.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Bar i is lit when i < activeBars. With 3, the 4, 6 and 8 dp bars take qualityColor
            // and the other two stay barOff; 0 lights none, and 5 or more lights all.
            listOf(4.dp, 6.dp, 8.dp, 10.dp, 12.dp).forEachIndexed { i, barHeight ->
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(barHeight)
                        .background(
                            color = if (i < visual.activeBars) qualityColor else InstrumentColors.barOff,
                            shape = RoundedCornerShape(1.dp)
                        )
                )
            }
        }
        Text(
            text = latencyText,
            color = qualityColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
