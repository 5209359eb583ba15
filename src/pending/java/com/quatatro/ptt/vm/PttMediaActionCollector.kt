package com.quatatro.ptt.vm

import com.quatatro.ptt.service.PttMediaSessionAction

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards media-session action flows into the state machine.
 */
internal class PttMediaActionCollector(
    private val viewModel: PttViewModel,
) : FlowCollector<PttMediaSessionAction> {
    /**
     * Each action maps to exactly one view-model call, in the order emitted, so a press is always
     * handled before the release that follows it.
     */
    override suspend fun emit(value: PttMediaSessionAction) {
        when (value) {
            PttMediaSessionAction.Press -> viewModel.onPress()
            PttMediaSessionAction.Release -> viewModel.onRelease()
        }
    }
}
