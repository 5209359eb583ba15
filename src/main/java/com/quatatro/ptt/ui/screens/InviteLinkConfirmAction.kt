/*
 * Renders the amber action label for a failed invite-link confirmation: "enter another channel
 * code" when the invitation is unavailable, otherwise "retry".
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.quatatro.ptt.vm.InviteLinkConfirmState

@Composable
internal fun RowScope.InviteLinkConfirmAction(inviteState: InviteLinkConfirmState) {
    // The state is cast to Error, so callers must pass only an Error state.
    Text(
        text = if ((inviteState as InviteLinkConfirmState.Error).invitationUnavailable) "输入其它频道码" else "重试",
        color = Color(0xFFFFC464),
    )
}
