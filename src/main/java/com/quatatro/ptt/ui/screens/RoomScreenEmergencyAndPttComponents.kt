/*
 * Compose building blocks for the emergency and talk-status area of a push-to-talk room screen: a
 * slide-to-trigger emergency handle, a talk info card with a small level meter, a connection
 * label, an announcement bar, a touch blocker and a hold-to-end emergency sheet. Data arrives as
 * parameters and leaves through callbacks. The only local state is remembered UI state: the
 * slide's drag offset and the sheet's hold timer. In the announcement bar, text, color and tap
 * action are each chosen by their own priority order over the same inputs, so they can point at
 * different conditions at once.
 */
package com.quatatro.ptt.ui.screens

import android.os.SystemClock
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.ui.theme.AppFontFamily
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Horizontal slider whose handle must be dragged to the far end of the track and released there to
 * call onClick; onDraggingChange reports drag start and stop so a caller can react while the
 * handle moves.
 */
@Composable
fun EmergencySlide(
    emergencyActive: Boolean,
    emergencyInitiatorName: String? = null,
    onDraggingChange: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    // Handle position in pixels from the track's start; it stays within 0 and handleTravelPx
    // because every drag delta is clamped.
    var dragOffsetPx by remember { mutableStateOf(0f) }
    // Moves the handle back to the start each time emergencyActive changes, so a handle left
    // parked at the end after triggering does not stay there once the state flips.
    LaunchedEffect(emergencyActive) {
        dragOffsetPx = 0f
    }
    val density = LocalDensity.current
    val trackColor = Color(if (emergencyActive) 0x33F04438 else 0x1EF04438)
    val emergencyHandleSize = 52.dp
    val emergencyHandleStartPadding = 4.dp
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(trackColor, RoundedCornerShape(999.dp))
            .border(1.dp, Color(0x88F04438), RoundedCornerShape(999.dp))
            .padding(horizontal = emergencyHandleStartPadding)
            .testTag("b092-emergency-slide"),
        contentAlignment = Alignment.CenterStart,
        propagateMinConstraints = false,
    ) {
        // Distance the handle can travel inside the track, in pixels.
        val handleTravelPx = with(density) { (maxWidth - emergencyHandleSize).toPx() }.coerceAtLeast(0f)

        // Drawn before the handle so the handle sits on top of the centered initiator name as it
        // slides across.
        if (!emergencyInitiatorName.isNullOrBlank()) {
            Text(
                emergencyInitiatorName,
                modifier = Modifier.align(Alignment.Center),
                color = AppColors.dark.statusError,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The offset lambda reads dragOffsetPx during layout, so drag updates move the handle
        // without rebuilding its modifiers.
        Box(
            modifier = Modifier
                .offset { IntOffset(dragOffsetPx.roundToInt(), 0) }
                .size(width = emergencyHandleSize, height = 32.dp)
                .background(AppColors.dark.statusError, RoundedCornerShape(999.dp))
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        dragOffsetPx = (dragOffsetPx + delta).coerceIn(0f, handleTravelPx)
                    },
                    onDragStarted = { onDraggingChange(true) },
                    onDragStopped = {
                        onDraggingChange(false)
                        if (handleTravelPx > 0f && dragOffsetPx >= handleTravelPx) {
                            // Fires only when released at full travel; because the delta is
                            // clamped, equality is the reaching case. Example: 300dp of inner
                            // width minus the 52dp handle gives 248dp of travel, and a release at
                            // 247dp snaps back. The handleTravelPx > 0 guard stops a track
                            // narrower than the handle, whose offset is always 0 = travel, from
                            // firing on any tap-drag.
                            onClick()
                        } else {
                            // Any release short of the end returns the handle to the start.
                            dragOffsetPx = 0f
                        }
                    },
                ),
        )
    }
}

/**
 * Row with a level meter on the left, title and optional subtitle in the middle and a monospaced
 * timer on the right; emphasizeError switches to a red tint and a pulsing red border.
 */
@Composable
fun TalkInfoCard(
    title: String,
    subtitle: String,
    timer: String,
    miniVuSamples: FloatArray,
    miniVuLevel: Float,
    miniVuMode: MiniVuMode,
    centered: Boolean = false,
    emphasizeError: Boolean = false,
) {
    // The transition runs whether or not emphasizeError is set; its alpha is used only in the
    // emphasized branch.
    val errorTransition = rememberInfiniteTransition(label = "b092-talk-info-emergency")
    // Alpha rises from 0.42 to 0.92 over 850ms, then reverses back, repeating for as long as the
    // card is shown.
    val errorBorderAlpha by errorTransition.animateFloat(
        initialValue = 0.42f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(850),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "b092-talk-info-emergency-border",
    )
    val borderColor = if (emphasizeError) {
        AppColors.dark.statusError.copy(alpha = errorBorderAlpha)
    } else {
        Color(0x1FFFFFFF)
    }
    val backgroundColor = Color(if (emphasizeError) 0x24F04438 else 0x12FF7A00)
    // Minimum height shared by the text column and the timer box so both stay vertically aligned:
    // 36dp for a single title line, 48dp when a subtitle is shown.
    val textBlockMinHeight = if (subtitle.isBlank()) 36.dp else 48.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag(if (emphasizeError) "b092-talk-info-emergency" else "b092-talk-info"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MiniVu(
            samples = miniVuSamples,
            level = miniVuLevel,
            mode = miniVuMode,
        )
        // Takes all width left between the meter and the timer box, so long titles and subtitles
        // are cut with an ellipsis instead of pushing the timer.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = textBlockMinHeight),
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(
                if (subtitle.isBlank()) 0.dp else 2.dp,
                Alignment.CenterVertically,
            ),
        ) {
            Text(
                title,
                color = AppColors.dark.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                style = tightTextStyle,
            )
            // A blank subtitle is omitted entirely, and the column spacing above drops to 0dp to
            // match.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = AppColors.dark.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                    style = tightTextStyle,
                )
            }
        }
        // Keeps at least 64dp for the timer so short timer strings do not widen the text block.
        Box(
            modifier = Modifier
                .widthIn(min = 64.dp)
                .heightIn(min = textBlockMinHeight),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(
                timer,
                color = AppColors.dark.accentSecondary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFontFamily.mono,
                maxLines = 1,
                lineHeight = 18.sp,
                style = tightTextStyle,
            )
        }
    }
}

/**
 * CONNECTED appends online and total counts, e.g. 3 of 5 gives "<status> · 3/5 在线"; DISCONNECTED
 * and FAILED share one fixed recovering message; any other state shows connectionStatusText
 * unchanged.
 */
fun connectionLabel(
    connState: PttLiveKitManager.ConnState,
    connectionStatusText: String,
    onlineCount: Int,
    totalCount: Int,
): String = when (connState) {
    PttLiveKitManager.ConnState.CONNECTED -> "$connectionStatusText · $onlineCount/$totalCount 在线"
    PttLiveKitManager.ConnState.DISCONNECTED,
    PttLiveKitManager.ConnState.FAILED,
    -> "正在恢复连接"
    else -> connectionStatusText
}

@Composable
fun AnnouncementBar(
    connectionState: PttLiveKitManager.ConnState,
    isMuted: Boolean,
    isAlone: Boolean,
    transmitProtectionText: String,
    statusText: String? = null,
    pendingJoinRequestsCount: Int = 0,
    onPendingClick: (() -> Unit)? = null,
    onInviteClick: (() -> Unit)? = null,
) {
    val hasPendingTalkRequests = pendingJoinRequestsCount > 0
    // First match wins: a non-blank statusText, then connecting, reconnecting, disconnected or
    // failed, then pending requests, then being alone, then muted, then transmitProtectionText.
    // Example: connected, muted, with 2 pending requests shows the pending-requests message.
    val text = when {
        !statusText.isNullOrBlank() -> statusText
        connectionState == PttLiveKitManager.ConnState.CONNECTING ->
            "正在连接频道 · 暂不能讲话"
        connectionState == PttLiveKitManager.ConnState.RECONNECTING ->
            "正在重连 · 暂不能讲话"
        connectionState == PttLiveKitManager.ConnState.DISCONNECTED ||
            connectionState == PttLiveKitManager.ConnState.FAILED ->
            "连接中断 · 正在尝试恢复"
        hasPendingTalkRequests ->
            "有 ${pendingJoinRequestsCount} 个加入申请待处理"
        isAlone -> "只有您在此频道 · 邀请成员开始对讲"
        isMuted -> "已静音 · 当前频道声音不会播放"
        else -> transmitProtectionText
    }
    // Color priority differs from the text order: muted ranks above pending and alone. So a muted
    // user who is alone sees the alone message in accentSecondary rather than accent.
    val color = when {
        connectionState == PttLiveKitManager.ConnState.DISCONNECTED ||
            connectionState == PttLiveKitManager.ConnState.FAILED -> AppColors.dark.statusError
        connectionState == PttLiveKitManager.ConnState.CONNECTING ||
            connectionState == PttLiveKitManager.ConnState.RECONNECTING -> AppColors.dark.accentSecondary
        isMuted -> AppColors.dark.accentSecondary
        hasPendingTalkRequests -> AppColors.dark.accentSecondary
        isAlone -> AppColors.dark.accent
        else -> AppColors.dark.textSecondary
    }
    // The tap action depends only on pending requests and being alone, not on connection state or
    // statusText. The bar can therefore be tappable while its text shows a connection message.
    val actionClick = when {
        hasPendingTalkRequests -> onPendingClick
        isAlone -> onInviteClick
        else -> null
    }
    // The clickable is disabled whenever actionClick is null, which also happens when the matching
    // callback parameter was not supplied.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .clickable(enabled = actionClick != null) { actionClick?.invoke() }
            .padding(horizontal = 11.dp)
            .testTag("b092-announcement-bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Status dot drawn in the same color as the text.
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(color, CircleShape),
        )
        Text(
            text,
            color = color,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * 36dp circular meter with five bars lit left to right; MUTED shows a speaker-off icon instead of
 * bars.
 */
@Composable
fun MiniVu(samples: FloatArray, level: Float, mode: MiniVuMode) {
    // IDLE lights no bars; every other mode lights at least one.
    val liveBars = mode != MiniVuMode.IDLE
    val activeBars = if (!liveBars) {
        0
    } else {
        // Level is clamped to 0..1, scaled to 0..5, truncated and shifted up one: 0 gives 1, 0.5
        // gives 3, 0.99 gives 5. Exactly 1.0 gives 6, which the later coerceIn caps at 5.
        val displayTier = (level.coerceIn(0f, 1f) * 5f).toInt() + 1
        var filledBars = 0
        // Counts how many of the five segments computed by VuSegmentLevel exceed 0.035; the count,
        // not which segments passed, decides how many bars light from the left.
        for (index in 0 until 5) {
            if (VuSegmentLevel(samples, index, 5) > 0.035f) filledBars++
        }
        // When no segment passes the threshold, the level-based tier is used instead, so a live
        // meter never shows all bars dark.
        filledBars.takeIf { it > 0 } ?: displayTier.coerceIn(1, 5)
    }
    val color = when (mode) {
        MiniVuMode.LOCAL -> AppColors.dark.accent
        MiniVuMode.REMOTE -> AppColors.dark.statusRx
        MiniVuMode.MUTED -> AppColors.dark.accent
        MiniVuMode.EMERGENCY -> AppColors.dark.statusError
        MiniVuMode.IDLE -> AppColors.dark.accent
    }
    Row(
        modifier = Modifier
            .size(36.dp)
            .background(color.copy(alpha = if (mode == MiniVuMode.IDLE) 0.10f else 0.18f), CircleShape)
            .border(1.dp, color.copy(alpha = if (mode == MiniVuMode.IDLE) 0.22f else 0.55f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
    ) {
        if (mode == MiniVuMode.MUTED) {
            Icon(
                Icons.AutoMirrored.Filled.VolumeOff,
                contentDescription = "已静音",
                modifier = Modifier.size(16.dp),
                tint = color,
            )
        } else {
            // Bar heights rise to a 22dp peak in the middle and fall symmetrically, giving a fixed
            // waveform outline whatever the level.
            val waveformHeights = listOf(4.dp, 13.dp, 22.dp, 13.dp, 4.dp)
            repeat(5) { idx ->
                Box(
                    modifier = Modifier
                        .size(width = 2.5.dp, height = waveformHeights[idx])
                        .background(if (idx < activeBars) color else Color(0x33FFFFFF), RoundedCornerShape(999.dp)),
                )
            }
        }
    }
}

@Composable
fun EmergencyTouchBlocker(modifier: Modifier = Modifier) {
    // Has no content, so the area it blocks is exactly what the caller's modifier gives it,
    // typically a fill over the screen.
    Box(
        modifier = modifier.pointerInput(Unit) {
            // Swallow every pointer event so nothing underneath reacts.
            awaitPointerEventScope {
                // The loop ends only when the pointerInput coroutine is cancelled, which happens
                // when the blocker leaves composition.
                while (true) {
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        },
    )
}

/**
 * Sheet shown during an active emergency; the user must hold the end button for 2 seconds before
 * onEndEmergency is called, and releasing early resets the countdown.
 */
@Composable
fun EmergencyActiveSheet(
    onEndEmergency: () -> Unit,
) {
    var endHolding by remember { mutableStateOf(false) }
    var endTriggered by remember { mutableStateOf(false) }
    var endProgress by remember { mutableStateOf(0f) }
    var endRemainingMs by remember { mutableStateOf(2_000L) }
    // Remaining time is rounded up to tenths of a second so "0.0" appears only when the hold is
    // complete: 1950ms gives 20 tenths, shown as "2.0"; 1900ms gives "1.9"; 1ms gives "0.1".
    val endRemainingText = remember(endRemainingMs) {
        val tenths = ((endRemainingMs + 99L) / 100L).coerceIn(0L, 20L)
        "${tenths / 10}.${tenths % 10}"
    }

    // Restarts whenever endHolding changes. A release cancels the running loop and relaunches into
    // the false branch, which restores full time and zero progress.
    LaunchedEffect(endHolding) {
        if (!endHolding) {
            endProgress = 0f
            endRemainingMs = 2_000L
            return@LaunchedEffect
        }
        // Cleared at the start of each new hold so an earlier completed hold does not stop this
        // loop at once.
        endTriggered = false
        // elapsedRealtime is monotonic, so wall-clock changes during the hold cannot shorten or
        // stretch it.
        val startedAt = SystemClock.elapsedRealtime()
        while (endHolding && !endTriggered) {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            // Progress is the held fraction of 2 seconds, e.g. 500ms gives 0.25, capped at 1.
            endProgress = (elapsed / 2_000f).coerceIn(0f, 1f)
            endRemainingMs = (2_000L - elapsed).coerceAtLeast(0L)
            // On completion, setting endHolding to false ends holding and restarts the effect into
            // its reset branch. onEndEmergency still runs in this pass, before that restart
            // cancels this coroutine.
            if (elapsed >= 2_000L) {
                endTriggered = true
                endHolding = false
                onEndEmergency()
            } else {
                // Polls about 20 times a second; the loop condition is rechecked after each wait,
                // so a release takes effect within one tick or through cancellation.
                delay(50L)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF120707))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "紧急报警已触发",
            color = AppColors.dark.textPrimary,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "现场声音正在发送",
            color = Color(0xFFFFD9D5),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "频道成员已收到紧急提醒。定位可用时会随报警上报；定位不可用时不影响紧急报警。",
            color = AppColors.dark.accentSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp,
        )
        // The button only reports press and release through onHoldChanged; all timing lives in the
        // effect above.
        HoldToEndEmergencyButton(
            holding = endHolding,
            progress = endProgress,
            remainingSecondsText = endRemainingText,
            onHoldChanged = { holding -> endHolding = holding },
        )
    }
}
