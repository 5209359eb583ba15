/*
 * Holds one parsed direct-call socket event: its id, type, timestamp and call details.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.DirectCallDto

data class DirectCallEvent(
    val eventId: String,
    val type: String,
    val ts: Long,
    val call: DirectCallDto
)
