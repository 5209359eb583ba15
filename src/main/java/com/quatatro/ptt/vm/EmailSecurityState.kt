/*
 * Holds immutable state for email account-security actions such as password setup and deletion;
 * the defaults describe a profile not yet loaded that still requires verification.
 */
package com.quatatro.ptt.vm

data class EmailSecurityState(
    val busy: Boolean = false,
    val challengeId: String? = null,
    val retryAt: Long = 0,
    val message: String? = null,
    val deleted: Boolean = false,
    val passwordSaved: Boolean = false,
    val requiresVerification: Boolean = true,
    val passwordAvailable: Boolean = false,
    val passwordFlowAvailable: Boolean = false,
    val profileLoaded: Boolean = false,
    val emailMasked: String? = null,
    val loginName: String? = null,
)
