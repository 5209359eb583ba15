/*
 * Shows the background keep-alive dialog at most once per cooldown and remembers when it was last
 * shown. It reads the stored timestamp and the legacy flag from a private preferences file, lets
 * BackgroundKeepAlivePolicy resolve them and decide, then shows the dialog and writes the current
 * time. The positive button opens the battery-optimization request screen, falling back to the app
 * details screen.
 */
package com.quatatro.ptt.support

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BackgroundKeepAlivePrompt {
    private const val PREFS = "freetalker_background_keepalive"
    private const val KEY_PROMPTED = "prompted"
    private const val KEY_LAST_PROMPTED_AT_MS = "last_prompted_at_ms"

    fun maybePrompt(activity: Activity): Boolean {
        val preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The default 0 is never returned, because the key is checked first; a missing key becomes
        // null.
        val storedLastPromptedAtMs = if (preferences.contains(KEY_LAST_PROMPTED_AT_MS)) {
            preferences.getLong(KEY_LAST_PROMPTED_AT_MS, 0)
        } else {
            null
        }
        val lastPromptedAtMs = BackgroundKeepAlivePolicy.resolveLastPromptedAtMs(
            legacyPrompted = preferences.getBoolean(KEY_PROMPTED, false),
            storedLastPromptedAtMs = storedLastPromptedAtMs,
            nowMs = now
        )
        // Persists the timestamp derived from the legacy flag once; without this, every launch
        // would resolve the legacy flag to the current time and the cooldown would never expire.
        if (storedLastPromptedAtMs == null && lastPromptedAtMs != null) {
            preferences.edit().putLong(KEY_LAST_PROMPTED_AT_MS, lastPromptedAtMs).apply()
        }
        // Any failure yields null, which shouldPrompt treats as not exempt, so the dialog can
        // still appear.
        val ignoring = runCatching {
            val powerManager = activity.getSystemService(Activity.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        }.getOrNull()

        if (!BackgroundKeepAlivePolicy.shouldPrompt(ignoring, lastPromptedAtMs, now)) return false

        AlertDialog.Builder(activity)
            .setTitle("保持后台收听")
            .setMessage("请允许 FreeTalker 后台运行，避免错过对讲呼叫。")
            .setPositiveButton("去设置") { _, _ ->
                openBatterySettings(activity)
            }
            .setNegativeButton("稍后", null)
            .show()

        // Recorded right after show(), whichever button the user later presses, so dismissing also
        // starts the cooldown.
        preferences.edit().putLong(KEY_LAST_PROMPTED_AT_MS, now).apply()
        return true
    }

    private fun openBatterySettings(activity: Activity) {
        // If the direct exemption request cannot be started, the app details settings screen is
        // opened instead.
        val requestUnrestricted = runCatching {
            val intent = Intent(BackgroundKeepAlivePolicy.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivity(intent)
        }
        if (requestUnrestricted.isSuccess) return

        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
        )
    }
}
