/*
 * Bundles the context, toast controller, lifecycle owner, configuration, location provider,
 * coroutine scope, permission launcher and protection text into one value.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.lifecycle.LifecycleOwner
import com.quatatro.ptt.data.location.EmergencyLocationProvider
import com.quatatro.ptt.ui.components.ToastController
import kotlinx.coroutines.CoroutineScope

/**
 * As a data class, it gives equals, hashCode and copy over all eight read-only properties.
 */
data class RoomEnvironment(
    val context: Context,
    val toast: ToastController,
    val lifecycleOwner: LifecycleOwner,
    val configuration: Configuration,
    val emergencyLocationProvider: EmergencyLocationProvider,
    val coroutineScope: CoroutineScope,
    val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val backgroundProtectionText: String,
)
