package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.quatatro.ptt.ui.theme.AppColors

// Bold accent-coloured label used as TextButton content in the update action dialog.
internal fun textButtonLabel(label: String): @Composable RowScope.() -> Unit = {
    Text(
        label,
        color = AppColors.dark.accentSecondary,
        fontWeight = FontWeight.Bold
    )
}
