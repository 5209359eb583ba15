package com.quatatro.ptt.vm

private suspend fun DirectCallViewModel.renewDirectLease(
    active: DirectCallUiState.Active,
    leaseId: String,
): Boolean =
    pttRepo.heartbeatDirect(active.conversationId, active.callId, leaseId).ok
