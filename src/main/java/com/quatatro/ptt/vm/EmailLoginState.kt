/*
 * Holds immutable state for an email login screen, and every field has a default, so
 * EmailLoginState() is the idle state.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.data.EmailLoginOutcome

data class EmailLoginState(
    val busy: Boolean = false,
    val challengeId: String? = null,
    val retryAt: Long = 0,
    val message: String? = null,
    val success: Boolean = false,
    val needsLoginName: Boolean = false,
    val setup: EmailLoginOutcome? = null,
)
