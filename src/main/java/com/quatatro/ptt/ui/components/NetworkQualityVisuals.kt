/*
 * Translates two connection-quality enums into the same bar count and tone pair, so both render on
 * one scale. fromLiveKit reads the LiveKit SDK value. fromBadge reads this package's
 * ConnectionQuality, which also has DISCONNECTED.
 */
package com.quatatro.ptt.ui.components

import io.livekit.android.room.participant.ConnectionQuality as LiveKitConnectionQuality

/**
 * LiveKit の quality を 1 本の状態帯として読むための表示契約。
 */
object NetworkQualityVisuals {
    fun fromLiveKit(quality: LiveKitConnectionQuality): NetworkQualityVisual =
        when (quality) {
            LiveKitConnectionQuality.EXCELLENT -> NetworkQualityVisual(activeBars = 5, tone = NetworkQualityTone.GOOD)
            LiveKitConnectionQuality.GOOD -> NetworkQualityVisual(activeBars = 4, tone = NetworkQualityTone.GOOD)
            LiveKitConnectionQuality.POOR -> NetworkQualityVisual(activeBars = 2, tone = NetworkQualityTone.WARNING)
            LiveKitConnectionQuality.LOST -> NetworkQualityVisual(activeBars = 0, tone = NetworkQualityTone.LOST)
            // Unknown quality sits mid-scale at 3 bars with the UNKNOWN tone, and the else branch
            // gives any other LiveKit value the same result.
            LiveKitConnectionQuality.UNKNOWN -> NetworkQualityVisual(activeBars = 3, tone = NetworkQualityTone.UNKNOWN)
            else -> NetworkQualityVisual(activeBars = 3, tone = NetworkQualityTone.UNKNOWN)
        }

    /**
     * Without an else branch, a new ConnectionQuality constant fails to compile until it is mapped
     * here.
     */
    fun fromBadge(quality: ConnectionQuality): NetworkQualityVisual =
        when (quality) {
            ConnectionQuality.EXCELLENT -> NetworkQualityVisual(activeBars = 5, tone = NetworkQualityTone.GOOD)
            ConnectionQuality.GOOD -> NetworkQualityVisual(activeBars = 4, tone = NetworkQualityTone.GOOD)
            ConnectionQuality.POOR -> NetworkQualityVisual(activeBars = 2, tone = NetworkQualityTone.WARNING)
            // DISCONNECTED is shown exactly like LOST, with no lit bars.
            ConnectionQuality.LOST,
            ConnectionQuality.DISCONNECTED -> NetworkQualityVisual(activeBars = 0, tone = NetworkQualityTone.LOST)
        }
}
