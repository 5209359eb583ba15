/*
 * Wraps a source Flow so that every collection runs through PositiveFilterCollector and delivers
 * only values above zero.
 */
package com.quatatro.ptt.vm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PositiveLongFlow(
    private val source: Flow<Long>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(PositiveFilterCollector(collector))
    }
}
