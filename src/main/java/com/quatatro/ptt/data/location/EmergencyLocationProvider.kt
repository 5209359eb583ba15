package com.quatatro.ptt.data.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.time.Instant

/**
 * The location an emergency alert carries: the newest fix the system already holds. Nothing is
 * requested from the radios, so the alert is never delayed; without permission or a fix it is null
 * and the alert goes out without a location.
 */
class EmergencyLocationProvider(private val context: Context) {
    fun lastKnownLocationOrNull(): EmergencyLocationSnapshot? {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val newest: Location = runCatching {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull() ?: return null
        return EmergencyLocationSnapshot(
            latitude = newest.latitude,
            longitude = newest.longitude,
            accuracyMeters = if (newest.hasAccuracy()) newest.accuracy else null,
            capturedAt = Instant.ofEpochMilli(newest.time).toString(),
        )
    }
}
