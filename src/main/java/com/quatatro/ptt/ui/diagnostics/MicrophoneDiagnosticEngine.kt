/*
 * Records a short sample, plays a sample back, and releases resources on close.
 */
package com.quatatro.ptt.ui.diagnostics

interface MicrophoneDiagnosticEngine {
    suspend fun recordShortSample(): ShortArray
    suspend fun play(sample: ShortArray)
    fun close()
}
