/*
 * Holds one mutable flag, false at first, marking consumption.
 */
package com.quatatro.ptt.ui.screens

class RoomInitialTargetState {
    var consumed: Boolean = false
}
