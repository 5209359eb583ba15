package com.quatatro.ptt.vm

import com.quatatro.ptt.data.DirectCallEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each event to the view model; upstream waits until handleEvent returns.
 */
private class DirectCallEventCollector(
    private val model: DirectCallViewModel,
) : FlowCollector<DirectCallEvent> {
    override suspend fun emit(value: DirectCallEvent) {
        model.handleEvent(value)
    }
}
