package com.quatatro.ptt.data.livekit

import android.content.Context
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline

/**
 * The manager's diagnostic events. They go to the background timeline, which keeps only the most
 * recent entries.
 */
class DiagnosticRingBuffer(private val context: Context) {
    fun record(event: String) = BackgroundPttTimeline.record(context, event)
}
