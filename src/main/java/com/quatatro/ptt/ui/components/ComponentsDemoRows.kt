/*
 * Lays out two rows of demo Buttons spaced by AppSpacing.space2 and top-aligned. In the first row,
 * tapping a variant launches a coroutine in the caller's scope that runs a suspend helper to show
 * a toast through the ToastController. The second row's buttons only display the sizes and a
 * disabled state.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.quatatro.ptt.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ComponentsDemoRows(
    scope: CoroutineScope,
    toast: ToastController,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2), verticalAlignment = Alignment.Top) {
        // Remembered with scope and toast as keys, so the click lambda is rebuilt only when either
        // changes; launch is needed because the helper is a suspend function.
        Button(
            onClick = remember(scope, toast) { { scope.launch { showPrimaryToast(toast) } } },
            text = "Primary",
        )
        Button(
            onClick = remember(scope, toast) { { scope.launch { showSecondaryToast(toast) } } },
            variant = ButtonVariant.Secondary,
            text = "Secondary",
        )
        Button(
            onClick = remember(scope, toast) { { scope.launch { showGhostToast(toast) } } },
            variant = ButtonVariant.Ghost,
            text = "Ghost",
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2), verticalAlignment = Alignment.Top) {
        // Size variants and a disabled button; tapping them does nothing.
        Button(onClick = remember { {} }, size = ButtonSize.Sm, text = "sm")
        Button(onClick = remember { {} }, size = ButtonSize.Md, text = "md")
        Button(onClick = remember { {} }, size = ButtonSize.Lg, text = "lg")
        Button(onClick = remember { {} }, enabled = false, text = "disabled")
    }
}
