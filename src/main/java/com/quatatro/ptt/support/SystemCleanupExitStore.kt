/*
 * Remembers the key of the last cleanup event shown, in its own private preferences file. Read and
 * write failures are swallowed: a failed read counts as not consumed, a failed write changes
 * nothing.
 */
package com.quatatro.ptt.support

import android.content.Context
import android.content.SharedPreferences

class SystemCleanupExitStore(
    private val preferences: SharedPreferences
) {
    fun isConsumed(event: SystemCleanupExitEvent): Boolean = runCatching {
        preferences.getString(KEY_LAST_CONSUMED, null) == event.recordKey
    }.getOrDefault(false)

    fun markConsumed(event: SystemCleanupExitEvent) {
        runCatching {
            // Only one key is kept, so a newer event replaces the older one.
            preferences.edit().putString(KEY_LAST_CONSUMED, event.recordKey).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "freetalker_system_cleanup_exit"
        private const val KEY_LAST_CONSUMED = "last_consumed_record"

        fun from(context: Context): SystemCleanupExitStore = SystemCleanupExitStore(
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        )
    }
}
