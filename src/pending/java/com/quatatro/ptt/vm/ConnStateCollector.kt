package com.quatatro.ptt.vm

import com.quatatro.ptt.data.livekit.PttLiveKitManager

import kotlinx.coroutines.flow.FlowCollector

private class ConnStateCollector(
    private val model: DirectCallViewModel,
) : FlowCollector<PttLiveKitManager.ConnState> {
    /**
     * Any state other than CONNECTED counts as lost, including transitional ones.
     */
    override suspend fun emit(value: PttLiveKitManager.ConnState) {
        // Losing the connection while transmitting ends the local PTT session.
        if (
            value != PttLiveKitManager.ConnState.CONNECTED &&
            model._localPttActive.value
        ) {
            // When the state is not Active, only the local PTT state is cleared.
            val active = model._state.value as? DirectCallUiState.Active
                ?: return model.clearLocalPttState()
            model.stopLocalPttAfterConnectionLoss(active)
        }
    }
}
