/*
 * The outcome of one supervisor tick: recovered, try again later, or stop.
 */
package com.quatatro.ptt.service

enum class BackgroundListeningSupervisorResult {
    RECOVERED,
    RETRY,
    STOP,
}
