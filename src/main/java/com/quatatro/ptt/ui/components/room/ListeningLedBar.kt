package com.quatatro.ptt.ui.components.room

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.data.livekit.RemoteAudioLevelMonitor
import com.quatatro.ptt.ui.ptt.LedSegmentTone
import com.quatatro.ptt.ui.ptt.ListeningLedBarModel

/**
 * Horizontal LED frieze of 21 segments. `level` is normalized through
 * `RemoteAudioLevelMonitor`; lit segments take the tone from
 * `ListeningLedBarModel`, unlit ones are drawn shorter in the OFF colour.
 *
 * Height is fixed 32 dp; the width fills the parent (fillMaxWidth).
 * The semantic test tag `listening-led-bar` lets UI tests find the widget.
 */
@Composable
fun ListeningLedBar(level: Float, modifier: Modifier = Modifier) {
    // The segment count is derived from the normalized value, never from the raw level passed in.
    val normalized = RemoteAudioLevelMonitor.normalize(level)
    val activeSegments = ListeningLedBarModel.activeSegments(normalized)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .testTag("listening-led-bar"),
        horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 21 here matches the header's segment count. Each segment has weight 1f, so all share
        // the row width equally after the 3 dp gaps.
        for (segment in 0 until 21) {
            val isOn = ListeningLedBarModel.isSegmentLit(segment, activeSegments)
            val tone = if (isOn) ListeningLedBarModel.toneFor(segment) else LedSegmentTone.OFF
            // Unlit segments lose 6 dp top and bottom, so they are 32 − 12 = 20 dp tall, while lit
            // ones fill the full 32 dp.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(vertical = if (isOn) 0.dp else 6.dp)
                    .background(colorFor(tone), RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * This when is exhaustive, so adding a LedSegmentTone value fails compilation until it gets a
 * colour here.
 */
private fun colorFor(tone: LedSegmentTone): Color = when (tone) {
    LedSegmentTone.OFF -> Color(0xFFE2E5E9)
    LedSegmentTone.GREEN -> Color(0xFF26A65B)
    LedSegmentTone.YELLOW -> Color(0xFFF2B544)
    LedSegmentTone.RED -> Color(0xFFE0483E)
}
