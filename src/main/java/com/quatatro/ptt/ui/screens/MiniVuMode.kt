/*
 * The five states a mini VU indicator can be in.
 */
package com.quatatro.ptt.ui.screens

enum class MiniVuMode {
    IDLE,
    LOCAL,
    REMOTE,
    MUTED,
    EMERGENCY,
}
