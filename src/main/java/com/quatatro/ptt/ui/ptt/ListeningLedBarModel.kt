package com.quatatro.ptt.ui.ptt

import kotlin.math.roundToInt

/**
 * Pure-Kotlin model for the listening-state LED volume bar.
 *
 * No Compose / Android dependencies — the model is independently testable on the JVM.
 */
object ListeningLedBarModel {

    /** Total number of LED segments in the bar. */
    const val SegmentCount: Int = 21

    /**
     * Center segment index — the segment that represents zero volume.
     * Segments from [centerIndex] to [SegmentCount] - 1 light up as volume rises.
     * Defaults to the midpoint of [segments].
     */
    fun centerIndex(segments: Int = SegmentCount): Int = segments / 2

    /**
     * How many segments should be lit given the current [level] (0f..1f).
     * Clamped to the upper half of the bar.
     */
    fun activeSegments(level: Float, segments: Int = SegmentCount): Int {
        val center = centerIndex(segments)
        // Includes the center segment itself: 21 segments give center 10 and halfSpan 11 (indices
        // 10..20).
        val halfSpan = segments - center // segments from center..top-1
        // Level 0.5 gives 5.5, which rounds to 6 lit segments. Level must not be NaN, because
        // coerceIn passes NaN through and roundToInt throws on it.
        return (level.coerceIn(0f, 1f) * halfSpan)
            .roundToInt()
            .coerceIn(0, halfSpan)
    }

    /**
     * Whether the segment at [index] should be lit for [activeSegments].
     * Only indices >= center and < center + activeSegments (capped at [segments]) are lit.
     */
    fun isSegmentLit(index: Int, activeSegments: Int, segments: Int = SegmentCount): Boolean {
        val center = centerIndex(segments)
        // The cap keeps an oversized activeSegments from lighting indices past the end of the bar.
        return index >= center && index < (center + activeSegments).coerceAtMost(segments)
    }

    /**
     * Three-color tone for a segment based on its distance from center.
     * Bottom half (index < center) → [LedSegmentTone.OFF].
     * Upper half → GREEN (close to center) → YELLOW → RED (far from center).
     */
    fun toneFor(index: Int, segments: Int = SegmentCount): LedSegmentTone {
        val center = centerIndex(segments)
        if (index < center) return LedSegmentTone.OFF
        // The top segment maps to 1.0. The floor of 1 keeps the divisor non-zero for one- or
        // two-segment bars.
        val distanceFromCenter = (index - center).toFloat() / ((segments - center - 1).coerceAtLeast(1))
        return when {
            // With 21 segments, indices 18..20 are RED, 16..17 YELLOW and 10..15 GREEN.
            distanceFromCenter >= 0.78f -> LedSegmentTone.RED
            distanceFromCenter >= 0.55f -> LedSegmentTone.YELLOW
            else -> LedSegmentTone.GREEN
        }
    }

    /**
     * True when the LED bar should be visible:
     * - state is [TalkieUiState.Listening]
     * - [remoteSpeaker] is non-null and not blank (there is an identified speaker)
     */
    fun shouldShow(
        state: TalkieUiState,
        remoteSpeaker: String?,
    ): Boolean =
        state is TalkieUiState.Listening && !remoteSpeaker.isNullOrBlank()
}
