/*
 * Button labels for the email security screen, chosen from flags the caller passes; the constants
 * hold fixed label text.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.vm.EmailSecurityState

@Composable
internal fun RowScope.EmailSecurityButtonLabel(deleting: Boolean, state: EmailSecurityState) {
    // Two flags give four labels: busy shows the in-progress wording and idle the action wording,
    // and deleting swaps the save text for the account-deletion text in either case.
    Text(
        if (state.busy) if (deleting) "注销中…" else "保存中…" else if (deleting) "确认注销" else "保存",
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

internal const val EMAIL_SECURITY_CODE_LABEL = "邮箱验证码"
internal const val EMAIL_SECURITY_QUERY_RECEIPT_BUTTON = "查询注销进度"

/**
 * The send-code button: the countdown while it runs, otherwise the send wording.
 */
@Composable
internal fun RowScope.EmailAccountSecurityButtonLabel(seconds: Long) {
    Text(if (seconds > 0) "${seconds}s 后重发" else "发送验证码", fontSize = 15.sp)
}
