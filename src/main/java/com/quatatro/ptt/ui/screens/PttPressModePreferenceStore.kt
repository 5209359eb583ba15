/*
 * Saves and loads the chosen press mode in private shared preferences, storing the enum name under
 * a single key.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context

object PttPressModePreferenceStore {
    private const val PREF_NAME = "b092_ptt_press_mode"
    private const val KEY_MODE = "mode"

    fun get(context: Context): PttPressMode {
        val stored = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MODE, PttPressMode.HOLD.name)
        // Unknown stored values fall back to HOLD.
        return runCatching {
            // A null string also maps to HOLD, and runCatching absorbs valueOf's exception.
            PttPressMode.valueOf(stored ?: PttPressMode.HOLD.name)
        }.getOrDefault(PttPressMode.HOLD)
    }

    fun set(context: Context, mode: PttPressMode) {
        // apply updates memory at once and writes to disk later, so get returns the new mode.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.name)
            .apply()
    }
}
