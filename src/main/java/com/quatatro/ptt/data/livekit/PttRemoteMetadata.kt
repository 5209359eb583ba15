/*
 * Immutable value holding a remote speaker's identifier, battery level, GPS coordinates and
 * timestamp.
 */
package com.quatatro.ptt.data.livekit

data class PttRemoteMetadata(
    val speakerId: String,
    val batteryLevel: Int,
    val gpsLat: Double,
    val gpsLng: Double,
    val timestamp: Long,
)
