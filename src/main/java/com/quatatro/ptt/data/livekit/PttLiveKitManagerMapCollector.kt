package com.quatatro.ptt.data.livekit

import kotlinx.coroutines.flow.FlowCollector

/** Flow<T?> 對映為 Flow<Boolean>：非 null 即 true。 */
class PttLiveKitManagerMapCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T?> {
    /**
     * Null maps to false and anything else to true. One value is emitted per upstream value, with
     * no deduplication.
     */
    override suspend fun emit(value: T?) {
        downstream.emit(value != null)
    }
}
