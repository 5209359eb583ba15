/*
 * Exposes three singleton-component bindings to code outside Hilt injection, reachable through
 * EntryPointAccessors, each resolved from the same graph as injected classes.
 */
package com.quatatro.ptt.di

import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseValidator
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface LiveKitManagerEntryPoint {
    val liveKitManager: PttLiveKitManager
    val runtimeSessionController: PttRuntimeSessionController
    val backgroundListeningLeaseValidator: BackgroundListeningLeaseValidator
}
