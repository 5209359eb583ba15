/*
 * Renders a horizontal row of four icon buttons for the components demo. Three of them post a
 * message to the shared ToastController by launching a coroutine in the scope that the caller
 * passes in.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.quatatro.ptt.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller supplies the scope, and each toast.show call runs inside scope.launch from a plain
 * click lambda, so a posted toast is tied to that scope's lifetime.
 */
@Composable
internal fun IconButtonRow(
    scope: CoroutineScope,
    toast: ToastController
) {
    // The buttons are spaced by AppSpacing.space2 and top-aligned, so icons of differing heights
    // line up at their top edge.
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2),
        verticalAlignment = Alignment.Top
    ) {
        IconButton(
            icon = Icons.Filled.Settings,
            contentDescription = "设置",
            onClick = { scope.launch { toast.show("[INFO]设置") } }
        )
        IconButton(
            icon = Icons.Filled.Notifications,
            contentDescription = "通知",
            onClick = { scope.launch { toast.show("[INFO]通知") } }
        )
        IconButton(
            icon = Icons.Filled.Add,
            contentDescription = "添加",
            onClick = {}
        )
        // The Delete button sends an [ERROR] prefix, while the Settings and Notifications buttons
        // send [INFO].
        IconButton(
            icon = Icons.Filled.Delete,
            contentDescription = "删除",
            onClick = { scope.launch { toast.show("[ERROR]删除") } }
        )
    }
}
