/*
 * Decides whether a new request may start; login is also allowed after SmsSent, and neither is
 * allowed during LoggingIn or Success.
 */
@file:JvmName("LoginViewModelKt")

package com.quatatro.ptt.vm

internal fun canSendSms(state: LoginUiState): Boolean =
    state is LoginUiState.Idle || state is LoginUiState.Error

internal fun canLogin(state: LoginUiState): Boolean =
    state is LoginUiState.Idle || state is LoginUiState.SmsSent || state is LoginUiState.Error
