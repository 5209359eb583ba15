/*
 * Draws a Material 3 tab row from the given items. It highlights the item whose key equals
 * selectedKey and passes a tapped item's key back through onSelect. The caller owns the selection,
 * so the highlight moves only when the caller feeds the new key back in.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quatatro.ptt.ui.theme.AppFontSize

/**
 * M3 `TabRow` + `Tab`. The `items` slot receives labels by `key`;
 * `selectedKey` controls which is active.
 */
@Composable
fun Tabs(
    items: List<TabItem>,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    val m3 = MaterialTheme.colorScheme
    // indexOfFirst yields -1 when no key matches, so the first tab is highlighted instead; for
    // example, a selectedKey "x" absent from the list gives index 0.
    val selectedIndex = items.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0)
    TabRow(
        selectedTabIndex = selectedIndex,
        containerColor = m3.surface,
        contentColor = m3.onSurface,
    ) {
        items.forEachIndexed { index, item ->
            Tab(
                selected = index == selectedIndex,
                onClick = { onSelect(item.key) },
                text = {
                    Text(
                        text = item.label,
                        color = if (index == selectedIndex) m3.onSurface else m3.onSurfaceVariant,
                        fontSize = AppFontSize.md,
                    )
                },
            )
        }
    }
}
