/*
 * Persists one drive-mode flag in a private SharedPreferences file that both methods open by the
 * same name and key.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context

object DriveModePreferenceStore {
    private const val PREF_NAME = "b092_drive_mode"
    private const val KEY_ENABLED = "enabled"

    /**
     * Returns true until a value has been stored.
     */
    fun get(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)
    }

    /**
     * apply() saves in the background, and later reads see the new value at once.
     */
    fun set(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
