package com.quatatro.ptt.ui.screens

/**
 * The channel list's counts; the room has its own RoomPresenceCounts.
 */
internal data class ChannelListPresenceCounts(
    val online: Int,
    val total: Int,
)
