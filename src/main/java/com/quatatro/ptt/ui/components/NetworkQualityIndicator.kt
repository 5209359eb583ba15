/*
 * Draws a five-bar signal meter for a LiveKit connection quality value. The quality is first
 * turned by NetworkQualityVisuals.fromLiveKit into a bar count and a tone. The tone picks a single
 * fill color, and the count decides how many bars, counted from the left, receive it.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.livekit.android.room.participant.ConnectionQuality as LiveKitConnectionQuality

@Composable
fun NetworkQualityIndicator(quality: LiveKitConnectionQuality) {
    val visual = NetworkQualityVisuals.fromLiveKit(quality)
    // The when lists all four tones, so adding a tone forces a new color choice here.
    val barColor = when (visual.tone) {
        NetworkQualityTone.GOOD -> Color(0xFF00CC88)
        NetworkQualityTone.WARNING -> Color(0xFFFF8800)
        NetworkQualityTone.LOST -> Color(0xFFFF4444)
        NetworkQualityTone.UNKNOWN -> Color(0xFF999999)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .padding(horizontal = 8.dp)
            .testTag("network-quality-indicator"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until 5) {
            // Heights grow by 3 dp per bar (4, 7, 10, 13 and 16 dp), so the tallest still fits the
            // 20 dp row.
            val barHeight = ((i * 3) + 4).dp
            // Bars with an index below activeBars are lit. For example, POOR gives 2 bars,
            // lighting the 4 and 7 dp bars and leaving three dark grey.
            Box(
                modifier = Modifier
                    .width(8.dp)
                    .height(barHeight)
                    .clip(RoundedCornerShape(1.dp))
                    .background(
                        if (i < visual.activeBars) barColor
                        else Color(0xFF333333)
                    )
            )
        }
    }
}
