/*
 * Turns per-frame RMS levels into a 0..1 VU meter value. Each update call adds the frame time;
 * output is 0 for the first 700 ms, then a further 900 ms learns a noise floor and peak. After
 * that, a noise gate, an adaptive range and attack, hold and release smoothing shape the output.
 * State persists across calls until reset().
 */
package com.quatatro.ptt.data.audio

import kotlin.math.max

/**
 * PCM VU 后处理。从低电平底噪开始跟随，逐步校准噪声底，
 * 再用短气音门限、快攻和细节保持慢释放。
 */
class PcmVuEnvelope {
    private var elapsedMs = 0f
    private var floor = 0f
    private var peak = 0f
    private var calibrated = false
    private var output = 0f
    private var holdMs = 0f
    private var aboveFrames = 0

    fun update(rms: Float, frameMs: Float): Float {
        // Frame time is clamped, so a 100 ms frame counts as 40 ms and a 0 ms frame as 1 ms.
        val safeMs = frameMs.coerceIn(1f, 40f)
        elapsedMs += safeMs
        val level = rms.coerceIn(0f, 1f)

        if (elapsedMs < TONE_IGNORE_MS) {
            output = 0f
            return 0f
        }

        if (!calibrated) {
            if (level > 0f) {
                // The floor is seeded with the first non-zero level, then follows an 8% moving
                // average.
                floor = if (floor <= 0f) level else (floor * 0.92f + level * 0.08f)
                peak = max(peak, level)
            }
            if (elapsedMs < TONE_IGNORE_MS + CALIBRATION_MS) {
                output = 0f
                return 0f
            }
            // If every calibration frame was zero, output stays 0 and the next non-zero frame,
            // already past the window, completes calibration.
            if (floor <= 0f) {
                output = 0f
                return 0f
            }
            calibrated = true
            peak = max(peak, floor + DYNAMIC_RANGE)
        }

        // The floor adapts quickly (3%) while the meter is near silent and the level is near the
        // floor; otherwise it only drifts down slowly.
        if (output < 0.08f && level < floor + NOISE_GATE * 1.2f) {
            floor = floor * 0.97f + level * 0.03f
        } else if (level < floor) {
            floor = floor * 0.995f + level * 0.005f
        }
        peak = max(
            peak * 0.985f + floor * 0.015f,
            max(level, floor + DYNAMIC_RANGE),
        )
        val dynamicRange = max(DYNAMIC_RANGE, peak - floor)
        val instant = level - floor
        if (instant > NOISE_GATE) aboveFrames++ else aboveFrames = 0
        // Needs 6 consecutive frames above the gate, e.g. floor 0.02 and level 0.10: instant 0.08,
        // range at least 0.16, target (0.08-0.03)/0.16 ≈ 0.31.
        val target = if (aboveFrames >= 6) {
            ((instant - NOISE_GATE) / dynamicRange).coerceIn(0f, 1f)
        } else {
            0f
        }
        val next = when {
            target > output -> output * 0.68f + target * ATTACK
            target > 0f -> output * 0.65f + target * 0.35f
            // While hold time remains, output decays by 0.88 per frame and the frame time is
            // subtracted from the hold; with 20 ms this lasts one or two frames.
            holdMs > 0f -> output * 0.88f.also { holdMs -= safeMs }
            else -> output * RELEASE
        }
        output = next.coerceIn(0f, 1f)
        if (target > 0.05f) holdMs = HOLD_MS
        // Small leftovers snap to 0 once there is no target, so the meter settles fully.
        if (output < 0.06f && target <= 0f) output = 0f
        return output
    }

    fun reset() {
        elapsedMs = 0f
        floor = 0f
        peak = 0f
        calibrated = false
        output = 0f
        holdMs = 0f
        aboveFrames = 0
    }

    private companion object {
        const val CALIBRATION_MS = 900f
        /** 前 0.7s 不参与 VU 计算。 */
        const val TONE_IGNORE_MS = 700f
        const val NOISE_GATE = 0.030f
        const val DYNAMIC_RANGE = 0.160f
        const val ATTACK = 0.32f
        const val RELEASE = 0.55f
        const val HOLD_MS = 20f
    }
}
