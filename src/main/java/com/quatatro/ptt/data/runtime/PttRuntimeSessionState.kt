/*
 * Records a group and session with a desired runtime state, a reason and an update time.
 */
package com.quatatro.ptt.data.runtime

data class PttRuntimeSessionState(
    val activeGroupId: String? = null,
    val sessionId: String? = null,
    val desiredState: PttRuntimeDesiredState = PttRuntimeDesiredState.IDLE,
    val lastReason: String? = null,
    val updatedAtMs: Long = 0L,
)
