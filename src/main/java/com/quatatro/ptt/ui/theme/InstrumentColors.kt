package com.quatatro.ptt.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 「航空計器」風UIの共通色。テーマに依存しない固定色。
 */
object InstrumentColors {
    // ── 背景・行 ────────────────────────────────────
    val Bg = Color(0xFF0A0A0A)
    val BgAlt = Color(0xFF1A1A1A)
    val Surface = Color(0xFF1F1F1F)
    val Divider = Color(0xFF2A2A2A)

    // ── テキスト (P=Primary, S=Secondary, M=Muted) ──
    val TextPrimary = Color(0xFFE0E0E0)
    val TextSecondary = Color(0xFF9E9E9E)
    val TextMuted = Color(0xFF666666)

    // ── セマンティックインジケータ ───────
    val Green = Color(0xFF00FF00)
    val Orange = Color(0xFFFF8800)
    val Red = Color(0xFFFF3030)
    val Amber = Color(0xFFFFAA00)

    // ── ユーティリティ ─────────────────────────────
    val White = Color(0xFFFFFFFF)
    val BarOff = Color(0xFF333333)     // 未点灯バー背景
    /**
     * Error and Warning copy the values of Red and Amber rather than referring to them, so
     * changing Red or Amber leaves these unchanged.
     */
    val Error = Color(0xFFFF3030)      // == Red
    val Warning = Color(0xFFFFAA00)    // == Amber
}
