/*
 * Holds a computed login frame's size, top offset and orientation.
 */
package com.quatatro.ptt.ui.screens

data class LoginFrameGeometry(
    val width: Float,
    val height: Float,
    val top: Float,
    val landscape: Boolean,
)
