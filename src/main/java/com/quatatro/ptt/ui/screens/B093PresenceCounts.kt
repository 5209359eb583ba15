package com.quatatro.ptt.ui.screens

/**
 * Private to this file, so it is distinct from B092PresenceCounts.
 */
private data class B093PresenceCounts(
    val online: Int,
    val total: Int,
)
