/*
 * Forwards only strictly positive Long values to the wrapped collector, so zero and negative
 * values are dropped.
 */
package com.quatatro.ptt.vm

import kotlinx.coroutines.flow.FlowCollector

internal class PositiveFilterCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value > 0L) collector.emit(value)
    }
}
