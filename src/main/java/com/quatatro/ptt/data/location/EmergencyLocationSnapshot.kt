/*
 * Latitude, longitude, optional accuracy in meters, and capture time as a string.
 */
package com.quatatro.ptt.data.location

data class EmergencyLocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val capturedAt: String,
)
