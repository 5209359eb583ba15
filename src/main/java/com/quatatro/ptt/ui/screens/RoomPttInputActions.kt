/*
 * Groups the PTT input handlers: blocked presses, a press timestamp, separate press and release
 * paths for direct and channel modes, and a channel release tone.
 */
package com.quatatro.ptt.ui.screens

data class RoomPttInputActions(
    val onBlocked: () -> Unit,
    val onPressTimestamp: () -> Unit,
    val onDirectPress: () -> Unit,
    val onDirectRelease: () -> Unit,
    val onChannelPress: () -> Unit,
    val onChannelRelease: () -> Unit,
    val onChannelReleaseTone: () -> Unit,
)
