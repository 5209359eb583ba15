/*
 * Reads a WebRTC stats report and converts a candidate pair's currentRoundTripTime from seconds to
 * whole milliseconds, or returns null when no pair has a usable value; transport entries point to
 * the selected pair, and the fallbacks scan candidate pairs in the report map's order.
 */
package com.quatatro.ptt.data.livekit

import kotlin.math.roundToLong
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

/**
 * Extracts the round-trip time of the ICE candidate pair in milliseconds,
 * preferring the selected pair, then a nominated succeeded pair, then any
 * succeeded pair.
 */
object RtcRoundTripTimeParser {
    fun extractMilliseconds(report: RTCStatsReport): Long? {
        val candidatePairs = report.statsMap.values.filter { it.type == "candidate-pair" }

        // Only the first transport entry with a String selectedCandidatePairId is used.
        val selectedCandidatePairId = report.statsMap.values
            .asSequence()
            .filter { it.type == "transport" }
            .mapNotNull { it.members["selectedCandidatePairId"] as? String }
            .firstOrNull()
        val selectedPair = selectedCandidatePairId
            ?.let { id -> candidatePairs.firstOrNull { it.id == id } }

        // A selected pair without a valid RTT falls through to the nominated and succeeded
        // searches rather than returning null.
        selectedPair
            ?.rttMilliseconds()
            ?.let { return it }

        return candidatePairs.asSequence()
            .filter { it.members["state"] == "succeeded" && it.members["nominated"] == true }
            .mapNotNull { it.rttMilliseconds() }
            .firstOrNull()
            ?: candidatePairs.asSequence()
                .filter { it.members["state"] == "succeeded" }
                .mapNotNull { it.rttMilliseconds() }
                .firstOrNull()
    }

    private fun RTCStats.rttMilliseconds(): Long? {
        val seconds = (members["currentRoundTripTime"] as? Number)?.toDouble()
            ?: return null
        // Rejects NaN, infinite and negative values; for example, 0.0123 s becomes 12 ms.
        if (seconds.isNaN() || seconds.isInfinite() || seconds < 0.0) return null
        return (seconds * 1_000.0).roundToLong()
    }
}
