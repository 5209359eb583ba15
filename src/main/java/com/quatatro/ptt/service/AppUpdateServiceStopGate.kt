/*
 * Stops the given start id only when the injected check reports no active download; otherwise it
 * does nothing.
 */
package com.quatatro.ptt.service

class AppUpdateServiceStopGate(
    private val isDownloadActive: () -> Boolean,
    private val stop: (Int) -> Unit,
) {
    fun stopIfIdle(startId: Int) {
        if (!isDownloadActive()) {
            stop(startId)
        }
    }
}
