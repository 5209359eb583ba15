/*
 * Holds the fields of one process-exit record that the classifier reads.
 */
package com.quatatro.ptt.support

data class ProcessExitSnapshot(
    val reason: Int,
    val description: String?,
    val timestampMs: Long,
    val pid: Int
)
