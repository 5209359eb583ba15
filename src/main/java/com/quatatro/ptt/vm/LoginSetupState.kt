/*
 * Immutable login-setup snapshot: every flag starts false, retryAt at zero and every nullable
 * field null.
 */
package com.quatatro.ptt.vm

data class LoginSetupState(
    val busy: Boolean = false,
    val challengeId: String? = null,
    val retryAt: Long = 0,
    val savedName: String? = null,
    val passwordSaved: Boolean = false,
    val complete: Boolean = false,
    val sessionExpired: Boolean = false,
    val message: String? = null,
    val requiresVerification: Boolean = false,
)
