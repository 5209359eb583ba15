/*
 * Bundles the colour roles one theme needs, with a light and a dark palette built in the companion
 * object.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The status defaults differ from the status colours both palettes pass in, so they reach only
 * instances built without those arguments.
 */
data class AppColors(
    val bgPrimary: Color,
    val bgSecondary: Color,
    val bgTertiary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val border: Color,
    val accent: Color,
    val accentSecondary: Color,
    // ステータス色(テーマ非依存)
    val statusRx: Color = Color(0xFF00FF00),
    val statusTx: Color = Color(0xFFFF8800),
    val statusIdle: Color = Color(0xFF666666),
    val statusError: Color = Color(0xFFFF4444),
    val statusOnline: Color = Color(0xFF00CC88),
) {
    /**
     * light and dark are each built once, when the companion is initialised, and then shared;
     * callers can derive a variant with the data-class copy().
     */
    companion object {
        /**
         * Colour literals are 0xAARRGGBB, and every value here starts with 0xFF, so all colours
         * are fully opaque; as in dark, statusRx and statusOnline share one value.
         */
        val light = AppColors(
            bgPrimary = Color(0xFFFFFFFF),
            bgSecondary = Color(0xFFF5F5F5),
            bgTertiary = Color(0xFFE8E8E8),
            textPrimary = Color(0xFF1A1A1A),
            textSecondary = Color(0xFF666666),
            textMuted = Color(0xFF999999),
            border = Color(0xFFE0E0E0),
            accent = Color(0xFFFF9D24),
            accentSecondary = Color(0xFFFFC464),
            statusRx = Color(0xFF45D07A),
            statusTx = Color(0xFFF5564B),
            statusIdle = Color(0xFF8C8C8C),
            statusError = Color(0xFFF04438),
            statusOnline = Color(0xFF45D07A),
        )

        /**
         * Accents and status colours match light; only backgrounds, text and border differ.
         * statusRx and statusOnline share one green, so the two states look the same.
         */
        val dark = AppColors(
            bgPrimary = Color(0xFF070707),
            bgSecondary = Color(0xFF0B0B0B),
            bgTertiary = Color(0xFF121212),
            textPrimary = Color(0xFFFFF8ED),
            textSecondary = Color(0xFFAAA197),
            textMuted = Color(0xFF8C8C8C),
            border = Color(0xFF403A35),
            accent = Color(0xFFFF9D24),
            accentSecondary = Color(0xFFFFC464),
            statusRx = Color(0xFF45D07A),
            statusTx = Color(0xFFF5564B),
            statusIdle = Color(0xFF8C8C8C),
            statusError = Color(0xFFF04438),
            statusOnline = Color(0xFF45D07A),
        )
    }
}
