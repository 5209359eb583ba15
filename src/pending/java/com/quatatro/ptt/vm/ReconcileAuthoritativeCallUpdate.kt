package com.quatatro.ptt.vm

/**
 * Thin wrapper that hands the call id straight to reconcileAuthoritativeDirectCall.
 */
private suspend fun DirectCallViewModel.reconcileAuthoritativeCallUpdate(callId: Long) {
    reconcileAuthoritativeDirectCall(callId)
}
