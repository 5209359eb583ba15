package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quatatro.ptt.ui.theme.AppSpacing

/**
 * 组件演示屏幕 — card section: one row per padding, one row per elevation.
 */
@Composable
internal fun CardDemo() {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2), verticalAlignment = Alignment.Top) {
        CardPadding.entries.forEach { Card(padding = it) { Text("padding ${it.name}") } }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2), verticalAlignment = Alignment.Top) {
        CardElevation.entries.forEach { Card(elevation = it) { Text(it.name) } }
    }
}

/**
 * 组件演示屏幕 — sheet section. The caller owns the open flag; every way out sets it false.
 */
@Composable
internal fun SheetDemo(open: Boolean, onOpenChange: (Boolean) -> Unit) {
    Button(text = "打开底部抽屉", variant = ButtonVariant.Secondary, onClick = { onOpenChange(true) })
    Sheet(visible = open, onDismiss = { onOpenChange(false) }) {
        Column(Modifier.padding(AppSpacing.space6), verticalArrangement = Arrangement.spacedBy(AppSpacing.space3)) {
            Text("底部抽屉")
            Button(text = "关闭", onClick = { onOpenChange(false) })
        }
    }
}

/**
 * 组件演示屏幕 — text field section: a labelled field that shows its error while it is blank.
 */
@Composable
internal fun TextFieldDemo(value: String, onValueChange: (String) -> Unit) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = "频道名称",
        isError = value.isBlank(),
        supportingText = if (value.isBlank()) "频道名称不能为空" else null,
    )
}

/**
 * 组件演示屏幕 — badge section, one badge per color.
 */
@Composable
internal fun BadgeDemo() {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2), verticalAlignment = Alignment.CenterVertically) {
        BadgeColor.entries.forEach { Badge(color = it, content = it.name.lowercase()) }
    }
}

/**
 * 组件演示屏幕 — avatar section: one avatar per size, and the "?" fallback of a missing name.
 */
@Composable
internal fun AvatarDemo() {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2), verticalAlignment = Alignment.CenterVertically) {
        AvatarSize.entries.forEach { Avatar(size = it, name = "调度") }
        Avatar(name = null)
    }
}
