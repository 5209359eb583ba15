/*
 * Draws a circular push-to-talk button whose look follows a caller-supplied PttRingState and whose
 * touch handling reports press, release and long press through callbacks. Each state is folded
 * into a treatment that selects motion and decorations. Stroke color and width animate toward
 * per-state targets, and one infinite transition supplies looping scale, alpha and rotation
 * values. PttRing builds the modifier chain, then draws ProfessionalRingHalo and SignalRingAccents
 * under RingCenterContent, which stacks DeviceMicGlyph above two labels. The component never
 * changes state itself on a press; callers must feed back new state and progress.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes caller-owned state, optional progress and labels. When enabled is false, neither pointer
 * handler listens, so no callback fires.
 */
@Composable
fun PttRing(
    state: PttRingState,
    onPress: () -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    ringSize: Dp = PttRingDefaults.size,
    testTag: String = "ptt-ring",
    primaryLabel: String? = null,
    secondaryLabel: String? = null,
    progress: Float = 0f,
    onLongClick: (() -> Unit)? = null,
) {
    // Both callbacks are read through updated state because the press handler below is keyed only
    // on enabled and is not restarted when new lambdas arrive. Without this it would keep calling
    // the lambdas from its first composition.
    val latestOnPress by rememberUpdatedState(onPress)
    val latestOnRelease by rememberUpdatedState(onRelease)
    // Out-of-range progress is pinned before any drawing math, so 1.4 draws as 1 and -0.2 draws as
    // 0.
    val clampedProgress = progress.coerceIn(0f, 1f)
    // Three transmit states share one treatment, so pressed, txPressedEarly and txPressedStable
    // differ only in the stroke color and width chosen below.
    val treatment = when (state) {
        PttRingState.pressed, PttRingState.txPressedEarly, PttRingState.txPressedStable -> RingTreatment.TX_ENERGY
        PttRingState.receiving -> RingTreatment.RX_SIGNAL
        PttRingState.connecting -> RingTreatment.RECONNECT_DASH
        PttRingState.emergency -> RingTreatment.EMERGENCY_ALERT
        PttRingState.disconnected -> RingTreatment.DISCONNECTED
        PttRingState.idle -> RingTreatment.IDLE_BREATH
    }

    // Receiving uses a literal color rather than a PttRingDefaults entry; the chosen color is
    // animated below and also tints the halo and the accents.
    val targetStrokeColor = when (state) {
        PttRingState.pressed, PttRingState.txPressedStable -> PttRingDefaults.colorPressed
        PttRingState.txPressedEarly -> PttRingDefaults.colorTxPressedEarly
        PttRingState.receiving -> Color(0xFF45D07A)
        PttRingState.connecting -> PttRingDefaults.colorConnecting
        PttRingState.emergency -> PttRingDefaults.colorEmergency
        PttRingState.disconnected -> PttRingDefaults.colorDisconnected
        PttRingState.idle -> PttRingDefaults.colorIdle
    }
    val fillColor = Color(0xFF060606)
    // txPressedEarly keeps the idle width, while the other transmit states and connecting widen
    // the border. The change animates over 120 ms, like the color.
    val targetRingWidth = when (state) {
        PttRingState.pressed, PttRingState.txPressedStable, PttRingState.connecting -> PttRingDefaults.ringWidthPressed
        else -> PttRingDefaults.ringWidthIdle
    }

    val ringStrokeWidth by animateDpAsState(
        targetValue = targetRingWidth,
        animationSpec = tween(durationMillis = 120),
        label = "ptt-ring-width",
    )

    val strokeColor by animateColorAsState(
        targetValue = targetStrokeColor,
        animationSpec = tween(durationMillis = 120),
        label = "ptt-ring-color",
    )

    // One infinite transition runs all five loops below in every state; the treatment decides
    // which of them reach the canvas. Connecting is the only state that takes dashAngle as its
    // accent phase.
    val transition = rememberInfiniteTransition(label = "ptt-ring-connecting")
    val dashAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = LinearEasing),
        ),
        label = "ptt-ring-rotation",
    )
    val connectingSweepPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2200, easing = LinearEasing),
        ),
        label = "ptt-ring-sweep-phase",
    )
    val signalAccentAlpha by transition.animateFloat(
        initialValue = 0.42f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ptt-signal-accent-alpha",
    )
    // Idle scale swings between 1 and 1.012 over 2400 ms each way, while the emergency pulse below
    // reaches 1.025 in 760 ms each way.
    val idleBreathScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.012f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ptt-idle-breath-scale",
    )
    val emergencyPulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.025f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 760, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ptt-emergency-pulse-scale",
    )
    // Transmit presses shrink the ring to 0.985 over 90 ms, and it returns to 1 with the same
    // timing once the treatment changes.
    val txPressedScale by animateFloatAsState(
        targetValue = if (treatment == RingTreatment.TX_ENERGY) 0.985f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "ptt-tx-press-compression",
    )
    // Only idle, transmit and emergency get a scale; receiving, connecting and disconnected stay
    // at 1.
    val ringScale = when (treatment) {
        RingTreatment.IDLE_BREATH -> idleBreathScale
        RingTreatment.TX_ENERGY -> txPressedScale
        RingTreatment.EMERGENCY_ALERT -> emergencyPulseScale
        else -> 1f
    }

    val isActive = state == PttRingState.pressed ||
        state == PttRingState.txPressedEarly ||
        state == PttRingState.txPressedStable
    // Caller labels win. Otherwise the fallback pair switches on whether a transmit state is
    // active, and the same text feeds the accessibility description.
    val centerPrimary = primaryLabel ?: if (isActive) "松开停止" else "按住说话"
    val centerSecondary = secondaryLabel ?: if (isActive) "发射中" else "PTT"

    // Time of the last accepted press, kept across recompositions. Because it starts at 0, the
    // first press is always accepted.
    var lastPttPressMs by remember { mutableStateOf(0L) }

    // Order matters here. The shadow, clip and fill come before graphicsLayer and stay unscaled,
    // while the border and the children drawn after it breathe or pulse with ringScale.
    val ringModifier = modifier
        .size(ringSize)
        .shadow(
            elevation = 4.dp,
            shape = CircleShape,
        )
        .clip(CircleShape)
        .background(fillColor)
        .graphicsLayer(
            scaleX = ringScale,
            scaleY = ringScale,
        )
        .border(ringStrokeWidth, strokeColor, CircleShape)
        .pointerInput(enabled) {
            // The handler restarts whenever enabled changes, and a disabled ring returns at once,
            // so its touches produce no callbacks.
            if (!enabled) return@pointerInput
            awaitEachGesture {
                // requireUnconsumed = false lets a down that another handler, such as the
                // long-press detector, has already consumed still start a transmission.
                awaitFirstDown(requireUnconsumed = false)
                val now = System.currentTimeMillis()
                // 200ms 内重复按下视为重复触发，忽略
                val shouldInvoke = now - lastPttPressMs >= 200L
                // invoked pairs each release with an accepted press, so onRelease never fires for
                // a skipped down.
                var invoked = false
                if (shouldInvoke) {
                    lastPttPressMs = now
                    latestOnPress()
                    invoked = true
                }
                try {
                    var pointer = awaitPointerEvent()
                    // Events are awaited until no pointer in the change list is still pressed, so
                    // extra fingers keep the press alive until the last one lifts.
                    while (pointer.changes.any { it.pressed }) {
                        pointer = awaitPointerEvent()
                    }
                } finally {
                    // Running in finally makes the release fire even when the gesture coroutine is
                    // cancelled, for example when enabled toggles mid-press and the handler
                    // restarts, so each accepted press is matched by one release.
                    if (invoked) latestOnRelease()
                }
            }
        }
        .pointerInput(onLongClick, enabled) {
            // This detector only adds long press; its onPress is a no-op. The handler above does
            // not check for long presses, so a long press also fires onPress and, on lift,
            // onRelease.
            if (enabled && onLongClick != null) {
                detectTapGestures(
                    onLongPress = { onLongClick() },
                    onPress = { /* PTT press handled by pointerInput above */ },
                )
            }
        }
        .semantics(mergeDescendants = false) {
            // Screen readers get the same two labels drawn in the center, joined with a middle
            // dot.
            contentDescription = "$centerPrimary · $centerSecondary"
        }
        .testTag(testTag)

    Box(modifier = ringModifier, contentAlignment = Alignment.Center) {
        // Disconnected skips both decorative canvases, leaving only the border and the center
        // content.
        if (treatment != RingTreatment.DISCONNECTED) {
            ProfessionalRingHalo(
                treatment = treatment,
                color = strokeColor,
                accent = signalAccentAlpha,
                progress = clampedProgress,
                modifier = Modifier.fillMaxSize(),
            )
            // For connecting, the phase is dashAngle, one full turn per 1500 ms. Every other
            // treatment uses the 2200 ms sweep loop, which SignalRingAccents scales further.
            SignalRingAccents(
                state = state,
                treatment = treatment,
                color = strokeColor,
                accent = signalAccentAlpha,
                progress = clampedProgress,
                phase = if (state == PttRingState.connecting) dashAngle else connectingSweepPhase,
                modifier = Modifier.fillMaxSize(),
            )
        }
        RingCenterContent(
            primary = centerPrimary,
            secondary = centerSecondary,
            state = state,
            modifier = Modifier.testTag("ptt-ring-text"),
        )
    }
}

/**
 * Draws two faint concentric rings inside the border, tinted with the animated stroke color.
 */
@Composable
private fun ProfessionalRingHalo(
    treatment: RingTreatment,
    color: Color,
    accent: Float,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val radius = size.minDimension / 2f
        // Alpha comes from the pulsing accent or the progress and is capped at 0.34. For example,
        // transmit at progress 1 gives 0.12 + 0.13 = 0.25, and emergency at accent 0.92 gives
        // about 0.29.
        val haloAlpha = when (treatment) {
            RingTreatment.IDLE_BREATH -> 0.16f + accent * 0.08f
            RingTreatment.TX_ENERGY -> 0.12f + progress * 0.13f
            RingTreatment.EMERGENCY_ALERT -> 0.18f + accent * 0.12f
            RingTreatment.RX_SIGNAL -> 0.11f + progress * 0.16f
            RingTreatment.RECONNECT_DASH -> 0.10f + accent * 0.08f
            RingTreatment.DISCONNECTED -> 0f
        }.coerceIn(0f, 0.34f)
        drawCircle(
            color = color.copy(alpha = haloAlpha),
            radius = radius - 8.dp.toPx(),
            style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round),
        )
        // The inner ring sits 23 dp in from the edge, with a thin 1.4 dp stroke at 42% of the
        // outer halo's alpha.
        drawCircle(
            color = color.copy(alpha = haloAlpha * 0.42f),
            radius = radius - 23.dp.toPx(),
            style = Stroke(width = 1.4f.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

/**
 * Draws evenly spaced short arcs around the rim that rotate with phase, plus an extra receive arc
 * once progress is high enough.
 */
@Composable
private fun SignalRingAccents(
    state: PttRingState,
    treatment: RingTreatment,
    color: Color,
    accent: Float,
    progress: Float,
    phase: Float,
    modifier: Modifier = Modifier,
) {
    val isReceiving = state == PttRingState.receiving
    // Arc count and arc length are set per treatment. Transmit and receive arcs lengthen with
    // progress; for example, receive at progress 0.5 sweeps 15 degrees.
    val accentCount = when (treatment) {
        RingTreatment.IDLE_BREATH -> 4
        RingTreatment.TX_ENERGY -> 8
        RingTreatment.EMERGENCY_ALERT -> 5
        RingTreatment.RX_SIGNAL -> 9
        RingTreatment.RECONNECT_DASH -> 6
        RingTreatment.DISCONNECTED -> 0
    }
    val sweepSpan = when (treatment) {
        RingTreatment.IDLE_BREATH -> 5f
        RingTreatment.TX_ENERGY -> 10f + progress * 8f
        RingTreatment.EMERGENCY_ALERT -> 18f
        RingTreatment.RX_SIGNAL -> 10f + progress * 10f
        RingTreatment.RECONNECT_DASH -> 11f
        RingTreatment.DISCONNECTED -> 0f
    }
    Canvas(modifier = modifier) {
        val stroke = when (treatment) {
            RingTreatment.IDLE_BREATH -> 2.dp.toPx()
            RingTreatment.TX_ENERGY -> 3.2f.dp.toPx()
            RingTreatment.EMERGENCY_ALERT -> 3.5f.dp.toPx()
            RingTreatment.RX_SIGNAL -> 3.dp.toPx()
            RingTreatment.RECONNECT_DASH -> 3.dp.toPx()
            RingTreatment.DISCONNECTED -> 0f
        }
        // Arcs are inset by 1.45 strokes to stay inside the canvas. A 3 dp stroke gives a 4.35 dp
        // inset and an arc box 8.7 dp smaller in each dimension.
        val inset = stroke * 1.45f
        val arcSize = Size(size.width - inset * 2f, size.height - inset * 2f)
        val topLeft = Offset(inset, inset)
        // Each treatment turns the phase at its own rate. On the 2200 ms loop, receive covers 0.56
        // × 360 = 201.6 degrees and idle covers 28.8 degrees before phase wraps to 0. Reconnect
        // follows dashAngle directly.
        val rotation = when (treatment) {
            RingTreatment.IDLE_BREATH -> phase * 0.08f
            RingTreatment.TX_ENERGY -> phase * 0.24f
            RingTreatment.EMERGENCY_ALERT -> phase * 0.18f
            RingTreatment.RX_SIGNAL -> phase * 0.56f
            RingTreatment.RECONNECT_DASH -> phase
            RingTreatment.DISCONNECTED -> 0f
        }
        // Arcs are spaced 360/count apart and start 88 degrees back from the rotation, so with no
        // rotation the first begins near the top (drawArc measures clockwise from 3 o'clock).
        // Transmit's 8 arcs sit 45 degrees apart. A count of 0 runs no iterations, so the division
        // is never evaluated.
        repeat(accentCount) { index ->
            val startAngle = rotation - 88f + index * (360f / accentCount)
            // Transmit alpha rises slightly with index and receive alpha falls with index, both
            // clamped. Transmit at progress 0.5, index 3 is 0.32 + 0.16 + 0.03 = 0.51. Receive at
            // accent 0.42, progress 0, index 8 computes about 0.06 and is raised to 0.24.
            val alpha = when (treatment) {
                RingTreatment.IDLE_BREATH -> 0.16f + accent * 0.08f
                RingTreatment.TX_ENERGY -> (0.32f + progress * 0.32f + index * 0.01f).coerceIn(0.28f, 0.72f)
                RingTreatment.EMERGENCY_ALERT -> 0.66f
                RingTreatment.RX_SIGNAL -> (accent * 0.48f + progress * 0.32f - index * 0.018f).coerceIn(0.24f, 0.82f)
                RingTreatment.RECONNECT_DASH -> 0.42f
                RingTreatment.DISCONNECTED -> 0f
            }
            drawArc(
                color = color.copy(alpha = alpha),
                startAngle = startAngle,
                sweepAngle = sweepSpan,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // Above progress 0.08, receiving adds a thin arc from 144 to 396 degrees, leaving a 108
        // degree gap centered on the bottom. Its alpha tops out at 0.36, which progress 1 (0.38)
        // already hits.
        if (isReceiving && progress > 0.08f) {
            drawArc(
                color = color.copy(alpha = (0.16f + progress * 0.22f).coerceIn(0.16f, 0.36f)),
                startAngle = 144f,
                sweepAngle = 252f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = 1.2f.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Stacks the mic glyph over the two labels. The glyph tint follows state, while both texts use
 * fixed colors.
 */
@Composable
private fun RingCenterContent(
    primary: String,
    secondary: String,
    state: PttRingState,
    modifier: Modifier = Modifier,
) {
    // Connecting falls through to the idle color here, unlike the ring stroke, which has its own
    // connecting color.
    val accent = when (state) {
        PttRingState.pressed,
        PttRingState.txPressedEarly,
        PttRingState.txPressedStable,
        -> Color(0xFFF5564B)
        PttRingState.receiving -> Color(0xFF45D07A)
        PttRingState.emergency -> Color(0xFFF04438)
        PttRingState.disconnected -> Color(0xFF8C8C8C)
        else -> PttRingDefaults.colorIdle
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Receiving dims the glyph to 0.30 alpha, against 0.62 in the other states.
        DeviceMicGlyph(
            color = accent.copy(alpha = if (state == PttRingState.receiving) 0.30f else 0.62f),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = primary,
            color = Color(0xFFFFF8ED),
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Default,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = secondary,
            color = Color(0xB8FFF8ED),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Default,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws a microphone in a fixed 42 by 48 dp box. Every layer multiplies its alpha by the passed
 * color's alpha, so caller dimming reaches all parts; for example, 0.62 × 0.10 gives 0.062 for the
 * backdrop circle.
 */
@Composable
private fun DeviceMicGlyph(
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .size(width = 42.dp, height = 48.dp)
            .testTag("ptt-ring-mic-icon"),
    ) {
        val stroke = 2.25f.dp.toPx()
        val micWidth = 15.5f.dp.toPx()
        val micHeight = 25.5f.dp.toPx()
        val micLeft = center.x - micWidth / 2f
        // The capsule spans 3 to 28.5 dp vertically and is centered horizontally.
        val micTop = 3.dp.toPx()

        drawCircle(
            color = color.copy(alpha = color.alpha * 0.10f),
            radius = 18.dp.toPx(),
            center = Offset(center.x, center.y - 1.dp.toPx()),
        )
        drawRoundRect(
            color = color.copy(alpha = color.alpha * 0.20f),
            topLeft = Offset(micLeft, micTop),
            size = Size(micWidth, micHeight),
            cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(micLeft, micTop),
            size = Size(micWidth, micHeight),
            cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The highlight line sits 3.3 dp left of center and runs from 9.5 dp to 21 dp.
        drawLine(
            color = color.copy(alpha = color.alpha * 0.58f),
            start = Offset(center.x - 3.3f.dp.toPx(), micTop + 6.5f.dp.toPx()),
            end = Offset(center.x - 3.3f.dp.toPx(), micTop + micHeight - 7.5f.dp.toPx()),
            strokeWidth = 1.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // This arc runs from 35 to 145 degrees, the lower part of a 31 by 25 dp oval. The oval's
        // top is at 3 + 12.24 - 9 = 6.24 dp, so its bottom at 31.24 dp curves under the capsule.
        drawArc(
            color = color.copy(alpha = color.alpha * 0.78f),
            startAngle = 35f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(
                x = center.x - 15.5f.dp.toPx(),
                y = micTop + micHeight * 0.48f - 9.dp.toPx(),
            ),
            size = Size(31.dp.toPx(), 25.dp.toPx()),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The stem runs from 32 dp down to 41.5 dp (48 - 6.5), and the base line drawn there is 19
        // dp wide.
        val stemTop = micTop + micHeight + 3.5f.dp.toPx()
        val stemBottom = size.height - 6.5f.dp.toPx()
        drawLine(
            color = color,
            start = Offset(center.x, stemTop),
            end = Offset(center.x, stemBottom),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(center.x - 9.5f.dp.toPx(), stemBottom),
            end = Offset(center.x + 9.5f.dp.toPx(), stemBottom),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
