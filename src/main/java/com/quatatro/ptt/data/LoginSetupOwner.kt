/*
 * Identifies the user and session generation a login setup belongs to.
 */
package com.quatatro.ptt.data

data class LoginSetupOwner(val userId: String, val generation: Long)
