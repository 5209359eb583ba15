/*
 * Draws the decoration around a password input: a padded row whose weighted box stacks a gray
 * placeholder under the caller's text content, next to an eye button that flips a shared
 * visibility flag. The caller owns that MutableState and decides how the text is masked; this
 * class only reads and toggles it. Because invoke reads visible.value, the icon recomposes
 * whenever the flag changes.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 带明文切换的密码框装饰：
 * - 行高 ≥52dp，左右有内边距；
 * - 眼睛按钮占右侧 44×48dp 热区，与输入文本垂直居中、互不重叠；
 * - 输入为空时在此绘制 placeholder，输入文本由外部传入的 [inner] 绘制。
 */
internal class PasswordFieldDecoration(
    private val enabled: Boolean,
    private val value: String,
    private val placeholder: String,
    private val visible: MutableState<Boolean>,
) {
    /**
     * The inner lambda draws the actual editable text, so this class never touches the input
     * itself.
     */
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Row(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(start = 14.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this box all width left after the 44dp button and the 8dp gap, so
            // long text stops short of the icon.
            Box(
                modifier = androidx.compose.ui.Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder appears only while value is empty. inner is still called in that
                // case, so the cursor is drawn on top of it.
                if (value.isEmpty()) {
                    Text(text = placeholder, color = Color.Gray, fontSize = 17.sp, maxLines = 1)
                }
                inner()
            }

            // When enabled is false the button ignores taps, so the visibility flag cannot change.
            IconButton(
                onClick = { visible.value = !visible.value },
                modifier = androidx.compose.ui.Modifier.size(44.dp, 48.dp),
                enabled = enabled,
            ) {
                // The icon shows the action a tap will take: VisibilityOff while the text is shown
                // in clear, Visibility while it is masked.
                Icon(
                    imageVector = if (visible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible.value) "隐藏密码" else "显示密码",
                    modifier = androidx.compose.ui.Modifier.size(22.dp),
                    tint = Color.Gray,
                )
            }
        }
    }
}
