/*
 * Sizes and places the login frame from the screen's width and height, giving a shorter frame for
 * password entry and keeping sizes within fixed bounds.
 */
@file:JvmName("LoginFrameGeometryKt")

package com.quatatro.ptt.ui.screens

fun loginFrameGeometry(
    width: Float,
    height: Float,
    password: Boolean,
): LoginFrameGeometry {
    val landscape = width > height
    val frameWidth = (width * if (landscape) 0.46f else 0.88f).coerceAtMost(390f)
    val naturalHeight = (height * 0.39f).coerceIn(330f, 390f)
    val frameHeight = if (password) (height * 0.33f).coerceIn(282f, 330f) else naturalHeight
    val frameTop =
        if (landscape) {
            16f
        } else {
            // Example: height 800 gives a natural height of 312, clamped to 330, so top is
            // min(336, 454) = 336.
            minOf(height * 0.42f, (height - naturalHeight - 16f).coerceAtLeast(16f))
        }
    return LoginFrameGeometry(frameWidth, frameHeight, frameTop, landscape)
}
