package com.quatatro.ptt.vm

/**
 * When a PTT key-down counts as a press: the key must still be held after this long before the
 * floor is asked for, so a brief tap opens nothing.
 */
internal object PressGatePolicy {
    const val HOLD_START_THRESHOLD_MS = 150L
}
