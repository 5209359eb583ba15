/*
 * Holds the UI state for viewing and saving a login name.
 */
package com.quatatro.ptt.vm

data class LoginNameState(
  val busy: Boolean = false,
  val current: String? = null,
  val message: String? = null,
  val saved: Boolean = false,
)
