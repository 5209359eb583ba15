/*
 * Names the two actions, drive or mute, that can be pending.
 */
package com.quatatro.ptt.ui.screens

enum class PendingAction {
    DRIVE,
    MUTE,
}
