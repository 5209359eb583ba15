/*
 * Remembers the last recorded start id under the instance lock; it is 0 until the first record.
 */
package com.quatatro.ptt.service

class AppUpdateServiceStartTracker {
        private var latestStartId: Int = 0

    @Synchronized
    fun record(startId: Int) {
        latestStartId = startId
    }

    @Synchronized
    fun latest(): Int = latestStartId
}
