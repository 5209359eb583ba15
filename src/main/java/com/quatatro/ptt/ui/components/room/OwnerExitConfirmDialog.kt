/*
 * Shows a dialog for a channel owner who is leaving, offering to transfer ownership and then exit,
 * or to dissolve the channel. The caller holds all the state and passes in the visibility, member
 * count and loading flag; each button only calls its callback. The member count decides which
 * action is enabled, and loading disables both actions.
 */
package com.quatatro.ptt.ui.components.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

@Composable
fun OwnerExitConfirmDialog(
    show: Boolean,
    memberCount: Int,
    loading: Boolean,
    onTransferThenExit: () -> Unit,
    onDissolve: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Nothing is composed while hidden, so the caller must set show to true to display the dialog,
    // and set it back to false to close it.
    if (!show) return

    // Only a channel with a single member can be dissolved directly
    val canDissolve = memberCount <= 1

    AlertDialog(
        modifier = Modifier.testTag("owner-exit-confirm-dialog"),
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF0B0B0B),
        titleContentColor = Color(0xFFFFF8ED),
        textContentColor = Color(0xFFAAA197),
        title = {
            Text(
                text = "你是频道主，退出方式：",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            if (loading) {
                // Loading is checked first, so while member info loads this message appears even
                // if the count would allow dissolving.
                Text(text = "正在加载成员信息...")
            } else if (canDissolve) {
                Text(text = "当前频道仅有一名成员，可直接解散。")
            } else {
                Text(text = "请选择退出方式。多人频道需转让频道主后退出，以保留管理权限。")
            }
        },
        confirmButton = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Once loading ends, exactly one of the two actions is enabled: with memberCount
                // 3, canDissolve is false, so only transferring works.
                TextButton(
                    onClick = onTransferThenExit,
                    enabled = !loading && !canDissolve,
                ) {
                    Text(
                        text = "转让频道主后退出",
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A memberCount of 0 also satisfies memberCount <= 1, so dissolving is enabled in
                // that case too.
                TextButton(
                    onClick = onDissolve,
                    enabled = !loading && canDissolve,
                ) {
                    Text(
                        text = "解散频道",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = "取消",
                    fontWeight = FontWeight.Bold,
                )
            }
        },
    )
}
