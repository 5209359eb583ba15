package com.quatatro.ptt.ui.ptt

/**
 * Three-color tone for each LED segment in the listening bar.
 *
 * - [GREEN]  — close to center
 * - [YELLOW] — further from center
 * - [RED]    — far from center (edge)
 * - [OFF]    — below center
 */
enum class LedSegmentTone { OFF, GREEN, YELLOW, RED }
