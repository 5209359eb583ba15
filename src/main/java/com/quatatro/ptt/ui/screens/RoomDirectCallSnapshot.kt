/*
 * Wraps one direct-call UI state and the local press flags, and derives booleans from the state's
 * subtype.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.State
import com.quatatro.ptt.vm.DirectCallUiState

data class RoomDirectCallSnapshot(
    val state: DirectCallUiState,
    val localPressing: Boolean,
    val liveLocalPressing: State<Boolean>
) {
    val active: Boolean get() = state is DirectCallUiState.Active
    /**
     * True for the five listed states; Idle and any other subtype give false.
     */
    val voiceIsolated: Boolean
        get() = state is DirectCallUiState.Calling ||
            state is DirectCallUiState.Incoming ||
            state is DirectCallUiState.Connecting ||
            state is DirectCallUiState.Active ||
            state is DirectCallUiState.Releasing
    /**
     * Open for every state except Idle and Active, for example Calling or Releasing.
     */
    val overlayOpen: Boolean get() = state !is DirectCallUiState.Idle && state !is DirectCallUiState.Active
}
