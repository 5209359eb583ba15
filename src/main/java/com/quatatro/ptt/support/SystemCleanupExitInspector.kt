/*
 * Reads the app's recent process-exit history from ActivityManager on API 30 and above. Each
 * record is copied into a ProcessExitSnapshot and passed to SystemCleanupExitClassifier.
 */
package com.quatatro.ptt.support

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object SystemCleanupExitInspector {
    private const val HISTORY_LIMIT = 16

    fun inspect(context: Context): SystemCleanupExitEvent? {
        if (Build.VERSION.SDK_INT < 30) return null
        return inspect(sdkInt = Build.VERSION.SDK_INT) {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A pid of 0 requests records for any process of this package, at most 16 of them.
            val records = manager.getHistoricalProcessExitReasons(
                context.packageName,
                /* pid = */ 0,
                HISTORY_LIMIT
            )
            records.map {
                ProcessExitSnapshot(
                    reason = it.reason,
                    description = it.description,
                    timestampMs = it.timestamp,
                    pid = it.pid
                )
            }
        }
    }

    /**
     * Takes the records as a lambda so callers can supply their own; any exception from loading or
     * classifying yields null, and below API 30 nothing is loaded.
     */
    internal fun inspect(
        sdkInt: Int,
        loadRecords: () -> List<ProcessExitSnapshot>
    ): SystemCleanupExitEvent? {
        if (sdkInt < 30) return null
        return runCatching {
            SystemCleanupExitClassifier.latestOneClickCleanup(loadRecords())
        }.getOrNull()
    }
}
