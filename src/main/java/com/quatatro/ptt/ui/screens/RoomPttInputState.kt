/*
 * Immutable value grouping update blocking, direct-call status, press mode and channel PttUiState
 * together.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.vm.PttUiState

data class RoomPttInputState(
    val requiredUpdateBlocking: Boolean,
    val directCallActive: Boolean,
    val directCallLocalPressing: Boolean,
    val pressMode: PttPressMode,
    val channelState: PttUiState
)
