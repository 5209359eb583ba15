/*
 * Gives haptic feedback for push-to-talk events through one Vibrator resolved at construction,
 * from VibratorManager on API 31+ or the older service otherwise. Each public event maps to a
 * fixed duration or pattern; both private helpers use VibrationEffect on API 26+ and the
 * deprecated calls below that, swallow every failure, and do nothing when no vibrator was found.
 */
package com.quatatro.ptt.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Wraps [Vibrator] (or [VibratorManager] on S+) so call sites don't need
 * version-branching. Three discrete events: press, release, and denied.
 */
@Singleton
class PttVibrator @Inject constructor(
    @ApplicationContext private val ctx: Context,
) {
    /**
     * Null if the service lookup or cast throws, so later calls become no-ops.
     */
    private val vibrator: Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            mgr.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }.getOrNull()

    fun press() = vibrate(50)
    fun release() = vibrate(30)
    /**
     * Durations in ms alternate off and on from a 0 ms start: two 60 ms pulses with 80 ms gaps; -1
     * means no repeat.
     */
    fun denied() = vibratePattern(longArrayOf(0, 60, 80, 60, 80))

    private fun vibrate(durationMs: Long) {
        runCatching {
            val v = vibrator ?: return@runCatching
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(durationMs)
            }
        }
    }

    private fun vibratePattern(pattern: LongArray) {
        runCatching {
            val v = vibrator ?: return@runCatching
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, -1)
            }
        }
    }
}
