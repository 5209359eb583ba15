/*
 * Shows a dark-themed confirmation alert for an emergency broadcast and passes each button press
 * to the caller's callbacks. The dialog keeps no state of its own, so its visibility depends
 * entirely on the show flag the caller supplies.
 */
package com.quatatro.ptt.ui.components.room

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

/**
 * Confirmation step before an emergency broadcast.
 * Nothing is shown unless [show] is true; Cancel only calls [onDismiss].
 */
@Composable
fun EmergencyConfirmDialog(
    show: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning early emits nothing, so the dialog vanishes as soon as the caller sets show to
    // false.
    if (!show) return
    // Tapping outside the dialog or pressing back also calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("emergency-confirm-dialog"),
        containerColor = Color(0xFF0B0B0B),
        titleContentColor = Color(0xFFFFF8ED),
        textContentColor = Color(0xFFAAA197),
        title = { Text("Send emergency broadcast?") },
        text = {
            Text(
                "Your next talk will go to EVERY LiveKit room on the network, " +
                    "regardless of which rooms you've joined. Drivers across the " +
                    "system will hear it. Use only when you need to reach the whole fleet."
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Send only calls onConfirm, so the dialog stays open until the caller sets show
                // to false.
                Text("Send")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
