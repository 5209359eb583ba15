/*
 * Formats each millisecond value as zero-padded minutes and seconds, dropping the remainder: 65
 * 400 ms → "01:05", and minutes keep counting past an hour, 3 725 000 → "62:05".
 */
package com.quatatro.ptt.vm

import kotlinx.coroutines.flow.FlowCollector

internal class PttViewModelSpecialMapCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        val totalSeconds = (value.toLong() / 1000L).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        downstream.emit(String.format("%02d:%02d", minutes, seconds))
    }
}
