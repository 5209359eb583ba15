/*
 * Merges the local emergency flag and the last remote emergency event into one presentation state.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.livekit.PttEmergencyEvent

/** Presentation state for an emergency. Local state wins while active. */
data class EmergencyUiState(
    val active: Boolean = false,
    val initiatorIdentity: String? = null,
    val startMs: Long = 0L,
    val isLocal: Boolean = false,
) {
    companion object {
        fun from(
            localActive: Boolean,
            localStartMs: Long,
            remoteEvent: PttEmergencyEvent?,
            remoteReceivedAtMs: Long,
            remoteInitiatorDisplayName: String? = null,
        ): EmergencyUiState = when {
            // A local emergency wins over any remote event and uses the fixed label "本机".
            localActive -> EmergencyUiState(active = true, initiatorIdentity = "本机", startMs = localStartMs, isLocal = true)
            // A blank or null display name falls back to "远端成员", and startMs is the time the event
            // arrived here.
            remoteEvent != null -> EmergencyUiState(
                active = true,
                initiatorIdentity = remoteInitiatorDisplayName?.takeIf(String::isNotBlank) ?: "远端成员",
                startMs = remoteReceivedAtMs,
                isLocal = false,
            )
            else -> EmergencyUiState()
        }
    }
}
