package com.quatatro.ptt.data.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.time.Instant

/**
 * The newest last-known fix of any location provider, for an emergency alert. Asks for no new
 * fix, so it returns at once; null without location permission or without any fix.
 */
class EmergencyLocationProvider(private val context: Context) {
    fun lastKnownLocationOrNull(): EmergencyLocationSnapshot? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val newest = manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull(Location::getTime)
            ?: return null
        return EmergencyLocationSnapshot(
            latitude = newest.latitude,
            longitude = newest.longitude,
            accuracyMeters = if (newest.hasAccuracy()) newest.accuracy else null,
            capturedAt = Instant.ofEpochMilli(newest.time).toString(),
        )
    }
}
