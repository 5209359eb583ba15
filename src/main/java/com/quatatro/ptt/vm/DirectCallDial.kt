package com.quatatro.ptt.vm

/**
 * Private, so only code in this file can build or read it.
 */
private data class DirectCallDial(
    val sourceGroupId: String,
    val targetUserId: String,
)
