package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.quatatro.ptt.ui.theme.AppColors

/** Confirm button content of the dark confirm dialog. */
internal fun confirmTextContent(
    confirmText: String,
): @Composable RowScope.() -> Unit = {
    Text(
        text = confirmText,
        color = AppColors.dark.accentSecondary,
        fontWeight = FontWeight.Bold,
    )
}
