/*
 * Reports lease ownership: true until a start with an intent and no wake flag is seen, then false
 * for good.
 */
package com.quatatro.ptt.service

class PttServiceStartOwnership {
        private var normalRoomStartObserved: Boolean = false

    fun recordStart(hasIntent: Boolean, wakeKeepAlive: Boolean): Boolean {
        if (hasIntent && !wakeKeepAlive) {
            normalRoomStartObserved = true
        }
        return !normalRoomStartObserved
    }
}
