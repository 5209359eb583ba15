/*
 * Holds a direct call's id and reason, plus a display message that defaults to a fixed text.
 */
package com.quatatro.ptt.vm

data class DirectCallReturnNotice(
    val callId: String,
    val message: String = "已返回频道",
    val reason: String,
)
