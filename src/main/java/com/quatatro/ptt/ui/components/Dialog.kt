package com.quatatro.ptt.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties

import com.quatatro.ptt.ui.theme.AppFontSize

/**
 * Dialog component using Material AlertDialog
 *
 * @param visible Controls dialog visibility
 * @param title Dialog title
 * @param message Message/content text (optional, use for simple text dialogs)
 * @param confirmAction Primary action button (optional)
 * @param dismissAction Secondary/cancel action button (optional)
 * @param modifier Modifier for the dialog
 * @param onDismissRequest Dismiss handler (defaults to dismiss action, then confirm action)
 * @param content Custom content (overrides message, for dialogs with input fields etc.)
 */
@Composable
fun Dialog(
    visible: Boolean,
    title: String,
    message: String? = null,
    confirmAction: DialogAction? = null,
    dismissAction: DialogAction? = null,
    modifier: Modifier = Modifier,
    // Default dismiss behavior: dismiss action > confirm action
    onDismissRequest: () -> Unit = remember(dismissAction, confirmAction) {
        { dismissAction?.onClick() ?: confirmAction?.onClick() }
    },
    content: (@Composable () -> Unit)? = null
) {
    // A hidden dialog composes nothing, and nothing here sets visible to false, so the caller's
    // handlers must do that to close it.
    if (!visible) return

    val colorScheme = MaterialTheme.colorScheme
    // AlertDialog requires a confirmButton slot, so a missing confirm action becomes an empty
    // lambda, while a missing dismiss action leaves the slot out. Back press and outside taps call
    // onDismissRequest, which by default runs the dismiss action, then the confirm action, and
    // does nothing if neither exists.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title, fontSize = AppFontSize.lg, color = colorScheme.onSurface) },
        text = if (content != null) {
            { content() }
        } else {
            { Text(message ?: "", fontSize = AppFontSize.md, color = colorScheme.onSurfaceVariant) }
        },
        confirmButton = confirmAction?.let {
            {
                // The button only runs the action's handler and never closes the dialog itself.
                TextButton(onClick = it.onClick) {
                    Text(it.label, fontSize = AppFontSize.md, color = colorScheme.primary)
                }
            }
        } ?: {},
        dismissButton = dismissAction?.let {
            {
                TextButton(onClick = it.onClick) {
                    Text(it.label, fontSize = AppFontSize.md, color = colorScheme.onSurfaceVariant)
                }
            }
        },
        modifier = modifier,
        containerColor = colorScheme.surface,
        titleContentColor = colorScheme.onSurface,
        textContentColor = colorScheme.onSurfaceVariant,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    )
}
