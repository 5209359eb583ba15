/*
 * Wraps the Material3 Switch so its thumb, track and border colours follow the current theme's
 * colour scheme.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable

@Composable
fun AppSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Checked states use primary and onPrimary, and unchecked states use the surfaceVariant family
    // with an outline border.
    val cs = MaterialTheme.colorScheme
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = cs.onPrimary,
            checkedTrackColor = cs.primary,
            uncheckedThumbColor = cs.onSurfaceVariant,
            uncheckedTrackColor = cs.surfaceVariant,
            uncheckedBorderColor = cs.outline,
        ),
    )
}
