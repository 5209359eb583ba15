/*
 * Shows three buttons in a spaced row, each of which shows a different prefixed toast message
 * through the caller's toast controller when clicked.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import com.quatatro.ptt.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 组件演示屏幕 — 按钮行 section.
 */
@Composable
fun ComponentsDemoButtonRow(scope: CoroutineScope, toast: ToastController) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2)) {
        // Each click calls toast.show inside scope.launch, so the show call runs as a coroutine in
        // the caller-owned scope rather than inside the click handler itself.
        Button(text = "success", onClick = { scope.launch { toast.show("[SUCCESS]操作成功") } })
        Button(text = "error", variant = ButtonVariant.Secondary, onClick = { scope.launch { toast.show("[ERROR]网络错误") } })
        Button(text = "info", variant = ButtonVariant.Ghost, onClick = { scope.launch { toast.show("[INFO]新消息到达") } })
    }
}
