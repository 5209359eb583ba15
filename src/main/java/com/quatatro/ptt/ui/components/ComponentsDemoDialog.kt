/*
 * Shows a button that opens a confirm dialog. The caller passes in the open flag as a
 * MutableState, and the button and every dialog action read or write it. Confirming also shows a
 * toast through the caller's scope.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 组件演示屏幕 — 确认弹窗 section.
 */
@Composable
fun ComponentsDemoDialog(scope: CoroutineScope, toast: ToastController, dialogOpenState: MutableState<Boolean>) {
    // Delegating to the passed-in state means writes go to the caller's state object, so the open
    // flag outlives this composable's recompositions.
    var dialogOpen by dialogOpenState

    Button(text = "打开确认弹窗", variant = ButtonVariant.Secondary, onClick = { dialogOpen = true })
    // The confirm, cancel and outside-dismiss paths all reset the flag to false, so no way of
    // leaving the dialog keeps it visible.
    Dialog(
        visible = dialogOpen,
        title = "确认退出?",
        message = "退出后频道其他成员将看到提示, 且无法恢复.",
        confirmAction = DialogAction("确认退出") { dialogOpen = false; scope.launch { toast.show("操作成功") } },
        dismissAction = DialogAction("取消") { dialogOpen = false },
        onDismissRequest = { dialogOpen = false },
    )
}
