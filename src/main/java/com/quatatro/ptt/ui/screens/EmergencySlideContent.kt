/*
 * Draws a slide-to-trigger emergency control inside a BoxWithConstraints: an SOS handle that
 * follows a horizontal drag, a one-line caption, and a full-size layer on top that receives the
 * drag. The caller owns dragOffsetPx, so the offset lives outside this function and is read both
 * to place the handle and to compute the caption's progress. A drag released at the full track
 * length calls onClick. Every drag end or cancel resets the offset to zero and reports false
 * through onDraggingChange.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.theme.AppColors

@Composable
internal fun BoxWithConstraintsScope.EmergencySlideContent(
    density: androidx.compose.ui.unit.Density,
    active: Boolean,
    disabledReason: String?,
    onDraggingChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    handleWidth: Float,
    dragOffsetPx: androidx.compose.runtime.MutableState<Float>,
) {
    // The track is the container width minus handleWidth dp, floored at zero. For example, a
    // maxWidth of 300.dp and a handleWidth of 52 give 248.dp, which is then converted to pixels.
    val maxDragPx = with(density) { (maxWidth - handleWidth.dp).coerceAtLeast(0.dp).toPx() }
    // A zero-length track yields 0 instead of dividing by zero. For example, an offset of 124px on
    // a 248px track gives 0.5, and the caption shows 50%.
    val progress = if (maxDragPx <= 0f) 0f else (dragOffsetPx.value / maxDragPx).coerceIn(0f, 1f)

    // Dragging is only possible while no alarm is active and the channel allows it.
    val dragModifier = if (active || disabledReason != null) {
        // When an alarm is active or a disabled reason is set, no pointer handler is attached, so
        // the handle cannot be dragged.
        Modifier
    } else {
        // Using maxDragPx as a key restarts the detector when the track length changes, so
        // clamping uses the current length.
        Modifier.pointerInput(active, maxDragPx) {
            // Because drags are clamped to maxDragPx, onClick fires only when the handle is
            // released exactly at the end of the track.
            detectHorizontalDragGestures(
                onDragStart = { onDraggingChange(true) },
                onDragEnd = {
                    if (maxDragPx > 0f && dragOffsetPx.value >= maxDragPx) onClick()
                    dragOffsetPx.value = 0f
                    onDraggingChange(false)
                },
                onDragCancel = {
                    dragOffsetPx.value = 0f
                    onDraggingChange(false)
                },
                onHorizontalDrag = { change, dragAmount ->
                    dragOffsetPx.value = (dragOffsetPx.value + dragAmount).coerceIn(0f, maxDragPx)
                },
            )
        }
    }

    // While an alarm is active, the handle is pinned at the start whatever offset is stored.
    Box(
        modifier = Modifier
            .size(width = 52.dp, height = 32.dp)
            .offset(x = if (active) 0.dp else with(density) { dragOffsetPx.value.toDp() })
            .background(AppColors.dark.statusError, RoundedCornerShape(999.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(text = "SOS", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    // Branch order matters: the active state wins over a disabled reason, and a disabled reason
    // wins over drag progress.
    val caption = when {
        active -> "紧急中 · 请在下方按住结束"
        // A reason starting with the 官方 prefix selects a different message than other disabled
        // reasons.
        disabledReason != null -> if (disabledReason.startsWith("官方")) {
            "官方频道展示功能 · 自建频道可用"
        } else {
            "本频道已关闭紧急报警"
        }
        progress > 0f -> "继续右滑 ${(progress * 100).toInt()}% · 可广播定位"
        else -> "滑动触发紧急报警 · 可广播定位"
    }
    Text(
        text = caption,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 64.dp, end = 8.dp),
        color = Color(0xFFFFD9D5),
        fontSize = 11.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

    // Declared last, this box sits above the handle and caption, so it receives drags anywhere in
    // the container.
    Box(modifier = Modifier
        .fillMaxSize()
        .then(dragModifier))
}
