/*
 * Outcome of joining a channel; pending joins may carry a request id.
 */
package com.quatatro.ptt.data

data class JoinChannelResult(
    val groupId: String,
    val pending: Boolean = false,
    val joinRequestId: String? = null
)
