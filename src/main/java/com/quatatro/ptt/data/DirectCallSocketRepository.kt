/*
 * Re-exposes PresenceRepository's direct-call event SharedFlow and connection StateFlow and passes
 * ensureConnected through to it, keeping no state of its own.
 */
package com.quatatro.ptt.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DirectCallSocketRepository @Inject constructor(
    private val presence: PresenceRepository
) {
    val events: SharedFlow<DirectCallEvent> = presence.directCallEvents
    val connectionEvents: StateFlow<Long> = presence.connectionEvents

    suspend fun ensureConnected() {
        presence.ensureConnected()
    }
}
