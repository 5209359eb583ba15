/*
 * Shows three demo ListItem rows, each with a HorizontalDivider above it, so no divider follows
 * the last row. The first two rows launch a coroutine in the given scope that posts a [SUCCESS]
 * toast naming the group. The third row passes no onClick.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.ui.theme.Muted
import com.quatatro.ptt.ui.theme.Primary
import com.quatatro.ptt.ui.theme.Warning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ListDemo(
    scope: CoroutineScope,
    toast: ToastController
) {
    HorizontalDivider()
    // The leading Person icon is tinted Primary with a null contentDescription, which marks it as
    // decorative and leaves the title and subtitle as the row's readable text.
    ListItem(
        title = "CH-01 测试群",
        subtitle = "3 人在线 · 5 分钟前",
        leadingContent = {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                tint = Primary
            )
        },
        onClick = { scope.launch { toast.show("[SUCCESS]进群 CH-01") } }
    )
    HorizontalDivider()
    // This is the only row that adds trailingContent: a Settings icon shrunk to 18.dp and tinted
    // Muted. The leading Warning icon keeps Icon's default size.
    ListItem(
        title = "紧急调度",
        subtitle = "管理员发言中",
        leadingContent = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                tint = Warning
            )
        },
        trailingContent = {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = null,
                tint = Muted,
                modifier = Modifier.size(18.dp)
            )
        },
        onClick = { scope.launch { toast.show("[SUCCESS]进群 紧急调度") } }
    )
    HorizontalDivider()
    // This row omits onClick and trailingContent, so it relies on the defaults that ListItem
    // declares for those parameters.
    ListItem(
        title = "仅展示",
        subtitle = "不可点击",
        leadingContent = {
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                tint = Muted
            )
        }
    )
}
