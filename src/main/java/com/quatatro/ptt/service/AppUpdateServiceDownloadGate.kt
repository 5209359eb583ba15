/*
 * Admits an update when no download runs and holds it while one does, a later update replacing the
 * held one. After clearForTimeout, every later start is stopped instead.
 */
package com.quatatro.ptt.service

import com.quatatro.ptt.data.dto.AppUpdateDto

class AppUpdateServiceDownloadGate(
    private val stop: (Int) -> Unit,
) {
            private var pending: AppUpdateDto? = null
    private var timedOut: Boolean = false

    fun acceptOrQueue(update: AppUpdateDto, isDownloadActive: Boolean, startId: Int): AppUpdateDto? {
        if (timedOut) {
            stop(startId)
            return null
        }

        if (!isDownloadActive) return update

        pending = update
        return null
    }

    fun takePending(): AppUpdateDto? = pending.also { pending = null }

    fun clearForTimeout() {
        timedOut = true
        pending = null
    }
}
