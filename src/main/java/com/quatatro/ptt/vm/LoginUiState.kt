/*
 * Closed set of login states; SmsSent and Error carry data while the other three are singletons.
 */
package com.quatatro.ptt.vm

sealed interface LoginUiState {
    data object Idle       : LoginUiState
    data class SmsSent(val ttl: Int, val message: String? = null) : LoginUiState
    data object LoggingIn  : LoginUiState
    data object Success    : LoginUiState
    data class Error(val message: String) : LoginUiState
}
