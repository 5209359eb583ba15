/*
 * Stores a one-way onboarding flag in private SharedPreferences. A missing key reads as false, and
 * once markCompleted runs, isCompleted returns true.
 */
package com.quatatro.ptt.onboarding

import android.content.Context
import android.content.SharedPreferences

class TalkPreparationStore(
    private val preferences: SharedPreferences,
) {
    fun isCompleted(): Boolean = preferences.getBoolean(KEY_COMPLETED, false)

    /**
     * apply() writes asynchronously, so this returns before the value reaches disk.
     */
    fun markCompleted() = preferences.edit().putBoolean(KEY_COMPLETED, true).apply()

    companion object {
        fun from(context: Context) = TalkPreparationStore(
            context.getSharedPreferences(
                "freetalker_onboarding",
                Context.MODE_PRIVATE,
            )
        )

        private const val KEY_COMPLETED = "talk_preparation_completed"
    }
}
