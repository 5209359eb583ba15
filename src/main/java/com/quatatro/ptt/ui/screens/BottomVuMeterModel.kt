/*
 * Turns microphone and spectrum readings into a 0..1 meter level and shows it on a row of segments
 * that light outward from the middle. The stateless functions work in a chain: they normalize a
 * level, turn it into a lit-segment count, test each index against that count and colour each
 * index by its distance from the centre. AdaptiveTracker is a stateful alternative that learns a
 * noise floor and a peak over successive update calls and keeps a snapshot of its last result.
 */
package com.quatatro.ptt.ui.screens

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object BottomVuMeterModel {
    const val SegmentCount = 44

    /**
     * Takes the larger of the two calibrated inputs, then snaps quiet values to fixed steps so
     * faint noise shows as nothing or a small blip: 0.05 returns 0.035, 0.10 returns 0.080, and
     * 0.30 stays 0.30.
     */
    fun normalize(samples: FloatArray, fallbackLevel: Float, active: Boolean): Float {
        if (!active) return 0f
        val calibrated = max(calibratedSpectrum(samples), calibratedMicLevel(fallbackLevel)).coerceIn(0f, 1f)
        return when {
            calibrated < 0.015f -> 0f
            calibrated < 0.060f -> 0.035f
            calibrated < 0.120f -> 0.080f
            else -> calibrated
        }
    }

    fun activeSegments(level: Float, segments: Int = SegmentCount): Int {
        if (level <= 0f || segments <= 0) return 0
        // Any positive level lights at least one segment: 0.01 × 44 truncates to 0 and is raised
        // to 1, while 0.5 gives 22.
        return (level.coerceIn(0f, 1f) * segments).toInt().coerceIn(1, segments)
    }

    fun isSegmentLit(index: Int, activeSegments: Int, segments: Int = SegmentCount): Boolean {
        if (activeSegments <= 0 || segments <= 0) return false
        val center = segments / 2
        // Measures distance to the nearer of the two middle indices so the lit block grows evenly
        // on both sides; with 44 segments and 4 active, indices 20 to 23 light, and 3 active also
        // lights 4 because the half count rounds up.
        return minOf(
            abs(index - (center - 1).coerceAtLeast(0)),
            abs(index - center),
        ) < (activeSegments + 1) / 2
    }

    fun segmentBand(index: Int, segments: Int = SegmentCount): Band {
        val center = (segments - 1) / 2f
        // With 44 segments the centre is 21.5, so indices 0–4 and 39–43 are Red, 5–9 and 34–38 are
        // Yellow, and the rest are Green.
        val ratio = (abs(index - center) / center.coerceAtLeast(1f)).coerceIn(0f, 1f)
        return when {
            ratio > 0.78f -> Band.Red
            ratio > 0.54f -> Band.Yellow
            else -> Band.Green
        }
    }

    private fun calibratedSpectrum(samples: FloatArray): Float {
        if (samples.isEmpty()) return 0f
        // Averages only samples above 0.015, so silent bins don't dilute the level of the bins
        // carrying sound.
        val active = samples.filter { it > 0.015f }
        if (active.isEmpty()) return 0f
        val average = active.sumOf { sample -> sample.coerceIn(0f, 1f).toDouble() }.toFloat() / active.size
        return calibratedLevel(average)
    }

    private fun calibratedLevel(raw: Float): Float {
        // Maps 0.055..0.875 onto 0..1 before the curve, so a raw value at or below 0.055 yields 0.
        return ((raw.coerceIn(0f, 1f) - 0.055f) / 0.820f)
            .coerceIn(0f, 1f)
            .pow(1.18f)
            .coerceIn(0f, 1f)
    }

    private fun calibratedMicLevel(raw: Float): Float {
        // Maps 0.015..0.565 onto 0..1, a narrower span than the spectrum, so moderate mic levels
        // reach full scale.
        return ((raw.coerceIn(0f, 1f) - 0.015f) / 0.550f)
            .coerceIn(0f, 1f)
            .pow(1.05f)
            .coerceIn(0f, 1f)
    }

    data class AdaptiveSnapshot(
        val active: Boolean,
        val phase: String,
        val elapsedMs: Long,
        val raw: Float,
        val floor: Float,
        val peak: Float,
        val level: Float,
        val calibrated: Boolean,
    )

    /**
     * Expects consecutive update calls with increasing nowMs; it moves from tone-ignore through
     * calibrating to tracking, and any call with active false clears it back to the start.
     */
    class AdaptiveTracker {
        private var activeStartedAtMs = 0L
        private var calibrated = false
        private var floor = 0f
        private var peak = 0f
        /**
         * Floor and peak are read from the fields after the update has changed them.
         */
        var lastSnapshot: AdaptiveSnapshot = AdaptiveSnapshot(
            active = false,
            phase = "idle",
            elapsedMs = 0L,
            raw = 0f,
            floor = 0f,
            peak = 0f,
            level = 0f,
            calibrated = false,
        )
            private set

        fun update(
            samples: FloatArray,
            micLevel: Float,
            active: Boolean,
            nowMs: Long = System.currentTimeMillis(),
        ): Float {
            if (!active) {
                reset()
                snapshot(false, "inactive", 0L, 0f, 0f)
                return 0f
            }

            val raw = micLevel.coerceIn(0f, 1f)
            // Zero means not started, so the first active call stamps the start time.
            if (activeStartedAtMs == 0L) {
                activeStartedAtMs = nowMs
                floor = 0f
                peak = 0f
            }
            val elapsed = nowMs - activeStartedAtMs
            // Ignore the start tone right after activation.
            if (elapsed < TONE_IGNORE_MS) {
                val level = if (raw > 0f) 0.035f else 0f
                snapshot(true, "tone-ignore", elapsed, raw, level)
                return level
            }

            // Learn the noise floor and initial peak before tracking.
            if (!calibrated) {
                // Only samples above 0.08 feed the floor average (82% old, 18% new) and the
                // starting peak.
                if (raw > 0.08f) {
                    floor = if (floor <= 0f) raw else floor * 0.82f + raw * 0.18f
                    peak = max(peak, raw)
                }
                // Calibration ends at 1050 ms only if some sample above 0.08 has been seen, and on
                // that call execution falls through to tracking.
                if (elapsed >= TONE_IGNORE_MS + CALIBRATION_MS && floor > 0f) {
                    calibrated = true
                    peak = max(floor + OPPO_DYNAMIC_RANGE, peak)
                } else {
                    val level = if (raw > 0.08f) 0.035f else 0f
                    snapshot(true, "calibrating", elapsed, raw, level)
                    return level
                }
            }

            if (raw > 0f) {
                // A lower raw value pulls the floor down at once, a value within 0.010 above it
                // nudges the floor up slowly, and louder sound leaves it alone.
                if (raw < floor) {
                    floor = raw
                } else if (raw < floor + FLOOR_FOLLOW_BAND) {
                    floor = floor * 0.985f + raw * 0.015f
                }
            }
            peak = max(peak, raw)
            // With floor 0.1, peak 0.2 and raw 0.15, denoised is 0.042 over 0.1, so level is
            // 0.42^0.78, about 0.51; peak then decays to 0.1985 but never below floor + 0.055.
            val denominator = max(OPPO_DYNAMIC_RANGE, peak - floor)
            val denoised = (raw - floor - OPPO_NOISE_GATE).coerceAtLeast(0f)
            val level = (denoised / denominator).coerceIn(0f, 1f).pow(0.78f)
            peak = max(floor + OPPO_DYNAMIC_RANGE, peak * 0.985f + floor * 0.015f)

            val displayLevel = when {
                level < 0.055f -> 0f
                level < 0.180f -> 0.035f
                else -> level
            }
            snapshot(true, "tracking", elapsed, raw, displayLevel)
            return displayLevel
        }

        private fun reset() {
            activeStartedAtMs = 0L
            calibrated = false
            floor = 0f
            peak = 0f
        }

        private fun snapshot(
            active: Boolean,
            phase: String,
            elapsedMs: Long,
            raw: Float,
            level: Float,
        ) {
            lastSnapshot = AdaptiveSnapshot(
                active = active,
                phase = phase,
                elapsedMs = elapsedMs,
                raw = raw,
                floor = floor,
                peak = peak,
                level = level,
                calibrated = calibrated,
            )
        }

        private companion object {
            const val TONE_IGNORE_MS = 700L
            const val CALIBRATION_MS = 350L
            const val OPPO_NOISE_GATE = 0.008f
            const val OPPO_DYNAMIC_RANGE = 0.055f
            const val FLOOR_FOLLOW_BAND = 0.010f
        }
    }

    enum class Band {
        Green,
        Yellow,
        Red,
    }
}
