/*
 * Renders a join-approval notice's action text as a bold label inside a row, in the same amber
 * used for the invite-link action.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quatatro.ptt.vm.JoinApprovalNotice

@Composable
internal fun RowScope.JoinApprovalNoticeAction(notice: JoinApprovalNotice) {
    Text(
        text = notice.action,
        color = Color(0xFFFFC464),
        fontWeight = FontWeight.Bold,
    )
}
