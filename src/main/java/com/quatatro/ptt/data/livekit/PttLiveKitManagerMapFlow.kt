package com.quatatro.ptt.data.livekit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits true for each non-null upstream value and false for each null one. */
class PttLiveKitManagerMapFlow(private val upstream: Flow<String?>) : Flow<Boolean> {
    /**
     * Each collect starts a fresh collection of upstream. Nulls are passed through to the
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PttLiveKitManagerMapCollector<String>(collector))
    }
}
