/*
 * Offers callers a mark call that takes a stage name and key-value fields and ignores both.
 */
package com.quatatro.ptt.diagnostics

/**
 * 送話ステージの簡易タイミングプローブ。常にnoop。
 */
@Suppress("UNUSED_PARAMETER")
object PttTimingProbe {
    private const val TAG = "PttTimingProbe"

    fun mark(stage: String, vararg fields: Pair<String, Any?>) {
    }
}
