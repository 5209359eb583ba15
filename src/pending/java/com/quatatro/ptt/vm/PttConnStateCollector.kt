package com.quatatro.ptt.vm

import android.util.Log

import com.quatatro.ptt.data.livekit.PttLiveKitManager.ConnState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Observes LiveKit room connection state and releases the local PTT if needed.
 */
internal class PttConnStateCollector(
    private val viewModel: PttViewModel,
) : FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        // Any state other than CONNECTED ends a transmission in progress. Nothing is done when the
        // state is not Speaking.
        if (value != ConnState.CONNECTED && viewModel._state.value is PttUiState.Speaking) {
            Log.w("PttViewModel", "[PttViewModel] connection changed to $value while transmitting; releasing local PTT")
            viewModel.onRelease()
        }
    }
}
