package com.quatatro.ptt.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 「航空計器」風UIの共通色。テーマに依存しない固定色。
 */
object InstrumentColors {
    // ── 背景・行 ────────────────────────────────────
    val bg = Color(0xFF0A0A0A)
    val bgAlt = Color(0xFF1A1A1A)
    val surface = Color(0xFF1F1F1F)
    val divider = Color(0xFF2A2A2A)

    // ── テキスト (P=Primary, S=Secondary, M=Muted) ──
    val textPrimary = Color(0xFFE0E0E0)
    val textSecondary = Color(0xFF9E9E9E)
    val textMuted = Color(0xFF666666)

    // ── セマンティックインジケータ ───────
    val green = Color(0xFF00FF00)
    val orange = Color(0xFFFF8800)
    val red = Color(0xFFFF3030)
    val amber = Color(0xFFFFAA00)

    // ── ユーティリティ ─────────────────────────────
    val white = Color(0xFFFFFFFF)
    val barOff = Color(0xFF333333)     // 未点灯バー背景
    /**
     * error and warning copy the values of red and amber rather than referring to them, so
     * changing red or amber leaves these unchanged.
     */
    val error = Color(0xFFFF3030)      // == Red
    val warning = Color(0xFFFFAA00)    // == Amber
}
