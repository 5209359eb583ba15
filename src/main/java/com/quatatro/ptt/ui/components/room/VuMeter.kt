package com.quatatro.ptt.ui.components.room

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.ui.theme.AppColors

/**
 * VU Meter — 11 rounded-rect bars of equal size.
 *
 * Bars light up from the middle bar outwards according to `value`; lit bars
 * at distance 4 or more from the middle use the error color.
 *
 * When `active == false`, the meter fades out.
 */
@Composable
fun VuMeter(
    value: Float,
    peak: Float,
    active: Boolean,
    modifier: Modifier = Modifier,
    testTag: String = "vu-meter",
) {
    val cs = AppColors.light

    // Active segments with a short tween transition.
    val totalSegments = 11
    // Scales value to a whole count from 0 to 11, e.g. 0.5 gives 5; negative input truncates
    // toward zero and is clamped to 0.
    val activeSegmentsRaw = (totalSegments * value).toInt().coerceIn(0, totalSegments)
    val animatedActiveCount by animateFloatAsState(
        targetValue = activeSegmentsRaw.toFloat(),
        animationSpec = tween(durationMillis = 100),
        label = "vu-active-segments",
    )

    // The caller's modifier and test tag sit inside this block, so they leave the layout once the
    // fade-out ends.
    AnimatedVisibility(
        visible = active,
        enter = fadeIn(animationSpec = tween(durationMillis = 120)),
        exit = fadeOut(animationSpec = tween(durationMillis = 200)),
    ) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .height(48.dp)
                .testTag(testTag),
            contentAlignment = Alignment.TopStart,
        ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
        ) {
            val totalBars = totalSegments
            val w = size.width
            val h = size.height
            val gap = 4.dp.toPx()
            // With 300 px wide and an 8 px gap, the ten gaps take 80 px, so each bar is 20 px.
            val barWidth = (w - gap * (totalBars - 1)) / totalBars
            val cornerR = 4.dp.toPx()

            val centerIndex = totalBars / 2
            val activeCount = animatedActiveCount

            for (i in 0 until totalBars) {
                val distanceFromCenter = kotlin.math.abs(i - centerIndex)

                // The count is a bar total spread evenly around the middle: a count of 5 lights
                // distances 0 to 2, i.e. five bars, and only 11 lights all eleven. The float
                // comparison lets a bar light partway through the tween.
                val barColor = if (distanceFromCenter * 2 < activeCount) {
                    if (distanceFromCenter >= 4) {
                        cs.statusError
                    } else {
                        cs.statusOnline
                    }
                } else {
                    cs.textMuted.copy(alpha = 0.20f)
                }

                val x = i * (barWidth + gap)
                drawRoundRect(
                    color = barColor,
                    topLeft = Offset(x, 0f),
                    size = Size(barWidth, h),
                    cornerRadius = CornerRadius(cornerR, cornerR),
                )
            }
        }
        }
    }
}
