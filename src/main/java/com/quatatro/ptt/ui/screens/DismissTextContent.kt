package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quatatro.ptt.ui.theme.AppColors

/** Dismiss button content of the dark confirm dialog. */
internal fun dismissTextContent(
    dismissText: String,
): @Composable RowScope.() -> Unit = {
    Text(
        text = dismissText,
        color = AppColors.dark.textSecondary,
    )
}
