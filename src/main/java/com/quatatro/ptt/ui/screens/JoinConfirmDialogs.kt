/*
 * Confirms a channel join before it happens, either from a scanned code or from an invite link.
 * Both public dialogs build a list of text lines and pass them to the private JoinDarkDialog.
 * JoinDarkDialog draws the first line as the headline and the rest as detail. Optional lines are
 * nulls that listOfNotNull drops, so a missing inviter or note leaves no gap. When visible is
 * false nothing is composed, so the caller shows or hides a dialog by that flag.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.util.QrParseResult
import com.quatatro.ptt.vm.GroupPreviewVm
import com.quatatro.ptt.vm.InviteLinkPreviewVm

/**
 * Asks before joining a channel found by a scanned code. The name comes from the server's preview;
 * a name carried by the QR itself is shown only when the preview has none.
 */
@Composable
fun JoinConfirmDialog(
    visible: Boolean,
    parsed: QrParseResult,
    preview: GroupPreviewVm,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Returns before anything is composed, so no dialog or scrim exists while visible is false.
    if (!visible) return
    // Both parse results carry a code, so the code is read from whichever kind came back.
    val code = when (parsed) {
        is QrParseResult.CodeOnly -> parsed.code
        is QrParseResult.CodeWithName -> parsed.code
    }
    // For example, a blank preview name with a CodeWithName shows the QR's name. A blank preview
    // name with CodeOnly shows empty brackets.
    val name = preview.name.ifBlank { (parsed as? QrParseResult.CodeWithName)?.name.orEmpty() }
    // A code scan has no running join to wait on, so busy is always false here. The preview's
    // invite code is shown before the scanned code.
    JoinDarkDialog(
        title = "加入频道",
        lines = listOfNotNull(
            "「$name」",
            "频道码 ${preview.inviteCode ?: code}",
            "${if (preview.isPublic) "公开频道" else "私有频道"} · ${preview.memberCount} 名成员",
        ),
        confirmText = "加入",
        busy = false,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        testTag = "join-confirm-dialog",
    )
}

/**
 * Asks before accepting an invite link. While busy, the join is running: the buttons are replaced
 * by a spinner.
 */
@Composable
fun InviteLinkConfirmDialog(
    visible: Boolean,
    invite: PendingInvite,
    preview: InviteLinkPreviewVm,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Hidden invites compose nothing, even while busy.
    if (!visible) return
    // The inviter line and the note are dropped when blank. The test tag includes the invite
    // kind's wire value, so each kind can be found on its own.
    JoinDarkDialog(
        title = "收到频道邀请",
        lines = listOfNotNull(
            "「${preview.name}」",
            preview.inviterName.takeIf { it.isNotBlank() }?.let { "$it 邀请您加入" },
            "${if (preview.isPublic) "公开频道" else "私有频道"} · ${preview.memberCount} 名成员",
            preview.note.takeIf { it.isNotBlank() },
        ),
        confirmText = "接受邀请",
        busy = busy,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        testTag = "invite-link-confirm-${invite.kind.wireValue}",
    )
}

/**
 * The shared frame for both join dialogs. busy swaps the confirm button for a spinner and removes
 * the cancel button.
 */
@Composable
private fun JoinDarkDialog(
    title: String,
    lines: List<String>,
    confirmText: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    testTag: String,
) {
    // The outside-tap and Back request always goes to onDismiss, whatever busy is.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (busy) {
                // The spinner takes the confirm slot, so confirm cannot be tapped twice while the
                // join runs.
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFF7B731))
            } else {
                // The confirm label comes from the caller; only its colour and weight are fixed
                // here.
                TextButton(onClick = onConfirm) { Text(confirmText, color = Color(0xFFFFC464), fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = {
            if (!busy) TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFFAAA197)) }
        },
        title = { Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first line is styled as the headline; both callers put the quoted
                // channel name there.
                lines.forEachIndexed { index, line ->
                    Text(
                        line,
                        color = if (index == 0) Color(0xFFFFF8ED) else Color(0xFFAAA197),
                        fontSize = if (index == 0) 16.sp else 13.sp,
                        fontWeight = if (index == 0) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        },
        containerColor = Color(0xFF0B0B0B),
        titleContentColor = Color(0xFFFFF8ED),
        textContentColor = Color(0xFFAAA197),
        modifier = Modifier.testTag(testTag),
    )
}
