/*
 * Appends each recorded event to a file in the app's files directory as one JSON object per line,
 * and also echoes it to logcat. record builds the line before taking the shared lock, then appends
 * it and on every 64th append trims the file to its newest 500 lines. Because trimming is
 * periodic, the file can grow past 500 lines between trims, for example up to 563 after a trim.
 * Any failure while writing or trimming is logged as a warning and dropped, so callers never see
 * an exception.
 */
package com.quatatro.ptt.diagnostics

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Durable background PTT event timeline, stored as JSON lines in the app's
 * files directory and trimmed to the most recent [MAX_EVENTS] entries.
 */
object BackgroundPttTimeline {
    private const val TAG = "BackgroundPttTimeline"
    private const val FILE_NAME = "background-ptt-timeline.jsonl"
    private const val MAX_EVENTS = 500
    private const val TRIM_EVERY_EVENTS = 64

    private val lock = Any()
    /**
     * Counts successful appends since the process started; it is kept in memory only, so the trim
     * cadence starts again from zero on each launch.
     */
    private val eventCount = AtomicInteger(0)

    fun record(context: Context, event: String, vararg fields: Pair<String, Any?>) {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        // Timestamps are taken here, before the lock, so under contention lines can land in the
        // file slightly out of timestamp order.
        val line = buildLine(event, fields)
        Log.d(TAG, line)
        synchronized(lock) {
            runCatching {
                val file = File(appContext.filesDir, FILE_NAME)
                file.appendText("$line\n")
                // The counter is only reached after appendText succeeds, so trimming happens on
                // the 64th, 128th and later successful appends.
                if (eventCount.incrementAndGet() % TRIM_EVERY_EVENTS == 0) {
                    trimIfNeeded(file)
                }
            }.onFailure { error ->
                Log.w(TAG, "record failed event=$event: ${error.message}")
            }
        }
    }

    private fun trimIfNeeded(file: File) {
        if (!file.exists()) return
        val lines = file.readLines()
        if (lines.size <= MAX_EVENTS) return
        // Keeps the newest 500 lines and ends with a newline so the next append starts on its own
        // line.
        file.writeText(lines.takeLast(MAX_EVENTS).joinToString(separator = "\n", postfix = "\n"))
    }

    /**
     * The fixed keys event, elapsedMs and wallTimeMs always come first, and caller fields follow
     * in order; a field with one of those names is not filtered and yields a duplicate key.
     */
    private fun buildLine(event: String, fields: Array<out Pair<String, Any?>>): String {
        return buildString {
            append("{\"event\":\"")
            append(escape(event))
            append("\",\"elapsedMs\":")
            append(SystemClock.elapsedRealtime())
            append(",\"wallTimeMs\":")
            append(System.currentTimeMillis())
            for ((key, value) in fields) {
                append(",\"")
                append(escape(key))
                append("\":")
                appendValue(this, value)
            }
            append('}')
        }
    }

    /**
     * Numbers and booleans are written bare, and every other value is written as its escaped
     * toString in quotes.
     */
    private fun appendValue(builder: StringBuilder, value: Any?) {
        when (value) {
            null -> builder.append("null")
            is Number,
            is Boolean -> builder.append(value)
            else -> builder.append('"').append(escape(value.toString())).append('"')
        }
    }

    /**
     * Backslashes are escaped first so the ones added for quotes are not doubled, and line breaks
     * are removed so each event stays on one line.
     */
    private fun escape(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")
    }
}
