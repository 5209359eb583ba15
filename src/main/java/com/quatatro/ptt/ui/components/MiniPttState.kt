/*
 * Declares five named states, idle through teaching, with no attached behavior.
 */
package com.quatatro.ptt.ui.components

enum class MiniPttState {
    idle, pressed, transitioning, docked, teaching
}
