/*
 * Decision rules for the battery-optimization prompt: an app already exempt is never prompted, and
 * otherwise a seven-day cooldown applies, with a legacy boolean flag turned into a timestamp.
 */
package com.quatatro.ptt.support

object BackgroundKeepAlivePolicy {
    const val REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
    const val PROMPT_COOLDOWN_MS = 7L * 24L * 60L * 60L * 1_000L

    fun shouldPrompt(isIgnoringBatteryOptimizations: Boolean?, lastPromptedAtMs: Long?, nowMs: Long): Boolean {
        if (isIgnoringBatteryOptimizations == true) return false
        val lastPrompted = lastPromptedAtMs ?: return true
        // Example: last prompt at 0 and now 604,800,000 equals the cooldown exactly, so it prompts
        // again.
        return nowMs - lastPrompted >= PROMPT_COOLDOWN_MS
    }

    fun resolveLastPromptedAtMs(legacyPrompted: Boolean, storedLastPromptedAtMs: Long?, nowMs: Long): Long? {
        if (storedLastPromptedAtMs != null) return storedLastPromptedAtMs
        return if (legacyPrompted) nowMs else null
    }
}
