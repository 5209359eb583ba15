/*
 * Decides whether the newest exit record matches a one-click cleanup kill; older records are never
 * considered, even if they match.
 */
package com.quatatro.ptt.support

object SystemCleanupExitClassifier {
    const val REASON_OTHER = 13

    fun latestOneClickCleanup(records: List<ProcessExitSnapshot>): SystemCleanupExitEvent? {
        val latest = records.maxByOrNull { it.timestampMs } ?: return null
        if (latest.reason != REASON_OTHER) return null
        // Description is trimmed and lowercased before comparison; a null description means no
        // event.
        val description = latest.description?.trim()?.lowercase() ?: return null
        if (description != "o-kill(99)" && description != "[unknown] o-kill(99)") return null
        return SystemCleanupExitEvent(recordKey = "${latest.timestampMs}:${latest.pid}")
    }
}
