/*
 * Text sizes in sp, so they follow the user's font scale.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.ui.unit.sp

object AppFontSize {
    val xs = 12.sp
    val sm = 14.sp
    val md = 16.sp
    val lg = 18.sp
    val xl = 24.sp
    val xxl = 32.sp
    val xxxl = 48.sp
}
