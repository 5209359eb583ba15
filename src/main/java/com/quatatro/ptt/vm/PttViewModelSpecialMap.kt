/*
 * Maps a stream of millisecond counts to mm:ss text, one string per source value, by wrapping the
 * downstream collector.
 */
package com.quatatro.ptt.vm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PttViewModelSpecialMap(
    private val source: Flow<Number>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(PttViewModelSpecialMapCollector(collector))
    }
}
