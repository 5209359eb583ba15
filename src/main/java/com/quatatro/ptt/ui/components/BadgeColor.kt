/*
 * Enumerates four badge states; the enum itself carries no color values.
 */
package com.quatatro.ptt.ui.components

enum class BadgeColor {
    Online,
    Offline,
    Error,
    Info
}
