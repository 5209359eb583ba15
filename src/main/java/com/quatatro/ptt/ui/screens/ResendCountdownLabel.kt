/*
 * Resend button label: a seconds countdown while positive, and the get-code wording at zero or
 * below.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ResendCountdownLabel(seconds: Long) {
    Text(if (seconds > 0) "$seconds 秒后重发" else "获取验证码")
}
