/*
 * Identifies one cleanup exit by its timestamp and pid joined by a colon.
 */
package com.quatatro.ptt.support

data class SystemCleanupExitEvent(val recordKey: String)
