/*
 * Renders an emergency push-to-talk button that turns a long press into a trigger callback and,
 * once active, turns any press into a cancel callback. Hold progress is not stored here: the press
 * handler reports fractions through onProgressChange, and the caller is expected to feed them back
 * as progress, which drives the progress ring and hint text. The pointerInput block is keyed on
 * active, so the caller flipping active swaps which gesture handler runs. Border and background
 * colors animate between the idle and active looks.
 */
package com.quatatro.ptt.ui.components.room

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.theme.AppColors
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 长按 [holdMillis] 启用紧急 PTT.
 *
 * Behaviour:
 *  - Idle: progress == 0. Just a red-outlined button reading "长按紧急呼叫".
 *  - Hold: progress rises 0→1 over [holdMillis]. UI shows a circular
 *    progress indicator above the label so the operator can see
 *    the hold is registered.
 *  - Triggered: progress hits 1 → onLongPressTrigger fires; once the caller
 *    sets [active], the button shows "🚨 紧急 PTT 进行中" in a red-tinted state.
 *  - Active: any press fires onTapCancel.
 *
 * Pure presentation. Caller holds [active] and [progress] in VM state.
 */
@Composable
fun EmergencyButton(
    active: Boolean,
    progress: Float,
    onLongPressTrigger: () -> Unit,
    onTapCancel: () -> Unit,
    onProgressChange: (Float) -> Unit = {},
    holdMillis: Long = 2_000L,
    modifier: Modifier = Modifier,
    testTag: String = "emergency-button",
) {
    // The light palette's error color is used for border, background tint, ring and text alike.
    val baseColor = AppColors.light.statusError
    // Idle shows the border at half alpha and active at full alpha, crossfading over 120 ms.
    val borderColor by animateColorAsState(
        targetValue = if (active) baseColor else baseColor.copy(alpha = 0.5f),
        animationSpec = tween(120),
        label = "emergency-border-color",
    )
    // The background stays transparent while idle and gets a faint 15% tint of the error color
    // when active.
    val bgColor by animateColorAsState(
        targetValue = if (active) baseColor.copy(alpha = 0.15f) else Color.Transparent,
        animationSpec = tween(120),
        label = "emergency-bg-color",
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .height(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .border(
                width = if (active) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp),
            )
            .testTag(testTag)
            .pointerInput(active) {
                // Because pointerInput restarts whenever its key changes, only one of these two
                // detectors is installed at a time.
                if (active) {
                    // Cancel fires on press-down, so a tap does not need to be released before
                    // onTapCancel runs.
                    detectTapGestures(onPress = { onTapCancel() })
                } else {
                    detectTapGestures(
                        onPress = {
                            coroutineScope {
                                // The triggered flag is shared between the timer job and the
                                // finally block below, which decides whether to reset progress.
                                var triggered = false
                                // With the default 2000 ms hold there are 40 ticks, each adding
                                // 0.025 to the reported progress.
                                val tick = 50L
                                val job = launch {
                                    var elapsed = 0L
                                    // Time is counted in whole ticks rather than read from a
                                    // clock; if holdMillis is 2030, the last tick reaches 2050 and
                                    // the ratio 1.0099 is clamped to 1.
                                    while (elapsed < holdMillis) {
                                        delay(tick)
                                        elapsed += tick
                                        onProgressChange(
                                            (elapsed.toFloat() / holdMillis.toFloat())
                                                .coerceIn(0f, 1f),
                                        )
                                    }
                                    // The flag is set before the callback so that a release after
                                    // the trigger keeps the reported progress instead of zeroing
                                    // it.
                                    triggered = true
                                    onLongPressTrigger()
                                }
                                try {
                                    // This suspends until the finger lifts or the gesture is
                                    // cancelled, and the finally block runs in both cases.
                                    tryAwaitRelease()
                                } finally {
                                    // An early release stops the timer before it can reach
                                    // onLongPressTrigger; after a trigger the job has already
                                    // finished.
                                    job.cancel()
                                    if (!triggered) {
                                        // Only an incomplete hold resets progress to 0, which
                                        // hides the ring and the hint.
                                        onProgressChange(0f)
                                    }
                                }
                            }
                        },
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The ring appears only for progress strictly between 0 and 1, so it disappears at 1
            // even before the caller sets active.
            if (!active && progress > 0f && progress < 1f) {
                CircularProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .size(18.dp),
                    color = baseColor,
                    strokeWidth = 2.dp,
                )
            }
            val label = if (active) "🚨 紧急 PTT 进行中" else "长按紧急呼叫"
            Text(
                text = label,
                color = baseColor,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            )
            // The hint uses the same condition as the ring, so the two show and hide together.
            if (!active && progress > 0f && progress < 1f) {
                Text(
                    text = "继续按住确认",
                    color = AppColors.light.textMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
