/*
 * Carries an email login's user id, optional name, password flag and generation.
 */
package com.quatatro.ptt.data

data class EmailLoginOutcome(
    val userId: String,
    val loginName: String? = null,
    val passwordAvailable: Boolean = false,
    val generation: Long = 0
)
