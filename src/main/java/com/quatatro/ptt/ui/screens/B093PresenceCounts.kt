package com.quatatro.ptt.ui.screens

/**
 * The channel list's counts; the room has its own B092PresenceCounts.
 */
internal data class B093PresenceCounts(
    val online: Int,
    val total: Int,
)
