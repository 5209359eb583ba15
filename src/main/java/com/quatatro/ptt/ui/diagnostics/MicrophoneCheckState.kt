/*
 * Lists the microphone check's states: Ready carries the recorded sample count and Failed carries
 * the message to display.
 */
package com.quatatro.ptt.ui.diagnostics

sealed interface MicrophoneCheckState {
    data object Idle : MicrophoneCheckState
    data object Recording : MicrophoneCheckState
    data class Ready(val sampleCount: Int) : MicrophoneCheckState
    data object Playing : MicrophoneCheckState
    data class Failed(val message: String) : MicrophoneCheckState
}
