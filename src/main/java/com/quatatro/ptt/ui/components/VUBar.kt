/*
 * Draws a horizontal level meter of 24 segments, one for each leading entry of a spectrum array.
 * It emits nothing when inactive, when the array is empty or when every entry is at or below
 * 0.001, so callers get no reserved space. Each segment's height is its value clamped to 0..1
 * times the bar height, with a floor of 2 dp, animated over 60 ms. Colours run green, then amber,
 * then red along the row, and the size and track colour come from VUBarDefaults.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * 24-segment VU bar; shown only while active and some spectrum value carries signal.
 */
@Composable
fun VUBar(
    spectrum: FloatArray,
    active: Boolean,
    modifier: Modifier = Modifier,
    local: Boolean = false,
    tag: String = "vu-bar"
) {
    if (!active || spectrum.isEmpty()) return
    var hasSignal = false
    for (i in spectrum.indices) {
        // The signal test is strict: an array whose entries are all 0.0005 counts as silent and
        // hides the bar.
        if (spectrum[i] > 0.001f) {
            hasSignal = true
            break
        }
    }
    if (!hasSignal) return
    val segmentCount = 24
    val contentDesc = if (local) "本地音量" else "远端音量"
    // The list has 12 green, 6 amber and 6 red entries, one for each of the 24 segments.
    val segmentColors = listOf(
        Color(0xFF00C853), Color(0xFF00C853), Color(0xFF00C853), Color(0xFF00C853),
        Color(0xFF00C853), Color(0xFF00C853), Color(0xFF00C853), Color(0xFF00C853),
        Color(0xFF00C853), Color(0xFF00C853), Color(0xFF00C853), Color(0xFF00C853),
        Color(0xFFFFA726), Color(0xFFFFA726), Color(0xFFFFA726), Color(0xFFFFA726),
        Color(0xFFFFA726), Color(0xFFFFA726),
        Color(0xFFE53935), Color(0xFFE53935), Color(0xFFE53935), Color(0xFFE53935),
        Color(0xFFE53935), Color(0xFFE53935)
    )
    // Merged semantics give the whole row one accessibility node, described as local or remote
    // volume depending on the local flag. Top alignment makes shorter segments hang from the top
    // edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(VUBarDefaults.Height)
            .clip(RoundedCornerShape(2.dp))
            .background(VUBarDefaults.Bg)
            .semantics(mergeDescendants = true) { contentDescription = contentDesc }
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (i in 0 until segmentCount) {
            // Entries beyond index 23 are ignored, and a shorter array pads the remaining segments
            // with zero, which still draws at the 2 dp minimum.
            val amplitude = if (i < spectrum.size) spectrum[i] else 0f
            // With a 4 dp bar, 0.5 gives 2 dp, 0.25 gives 1 dp and is raised to 2 dp, and 1.7
            // clamps to the full 4 dp.
            val normalizedHeight = (amplitude.coerceIn(0f, 1f)) * VUBarDefaults.Height
            val height = if (normalizedHeight < 2.dp) 2.dp else normalizedHeight

            // segmentCount is constant, so this call runs the same number of times in the same
            // order on every recomposition, and each segment keeps its own animation state.
            val animatedHeight by animateFloatAsState(
                targetValue = height.value,
                animationSpec = tween(durationMillis = 60),
                label = "vu-seg-$i"
            )

            // weight(1f) splits the width left after the 1 dp gaps equally among the segments. The
            // Fill fallback applies only if the colour list is shorter than the segment count.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(animatedHeight.dp)
                    .background(segmentColors.getOrElse(i) { VUBarDefaults.Fill })
            )
        }
    }
}
