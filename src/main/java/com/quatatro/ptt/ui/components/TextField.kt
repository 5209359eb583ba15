/*
 * Renders a themed outlined text input whose value is owned by the caller: the field shows value
 * as given and reports each edit only through onValueChange. Text, container, cursor, border,
 * label and placeholder colors are fixed literals. The error border and the error supporting text
 * take statusError from LocalAppColors.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.quatatro.ptt.ui.theme.AppFontSize
import com.quatatro.ptt.ui.theme.LocalAppColors

/**
 * Wraps M3 `OutlinedTextField` so the field surface uses a dark background,
 * amber cursor / focused border, and labels stay rendered against the field
 * background.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    supportingText: String? = null,
    singleLine: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current.copy(fontSize = AppFontSize.md),
) {
    val colors = LocalAppColors.current
    // Only the default Modifier, which compares equal to the Modifier companion, is swapped for
    // fillMaxWidth. Any modifier the caller passes replaces it entirely, so Modifier.padding(8.dp)
    // gives a field that no longer fills its width unless fillMaxWidth is chained as well. A null
    // label or placeholder leaves that slot empty rather than showing an empty Text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (modifier == Modifier) Modifier.fillMaxWidth() else modifier,
        textStyle = textStyle,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        // Supporting text is only shown while the field is in the error state.
        supportingText = if (isError && supportingText != null) {
            { Text(supportingText, color = colors.statusError, fontSize = AppFontSize.xs) }
        } else null,
        isError = isError,
        singleLine = singleLine,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color(0xFFFFF8ED),
            unfocusedTextColor = Color(0xFFFFF8ED),
            focusedContainerColor = Color(0xFF121212),
            unfocusedContainerColor = Color(0xFF121212),
            errorContainerColor = Color(0xFF121212),
            cursorColor = Color(0xFFFF9D24),
            focusedBorderColor = Color(0xFFFF9D24),
            unfocusedBorderColor = Color(0xFF403A35),
            errorBorderColor = colors.statusError,
            focusedLabelColor = Color(0xFFFF9D24),
            unfocusedLabelColor = Color(0xFFAAA197),
            focusedPlaceholderColor = Color(0xFF7D756B),
            unfocusedPlaceholderColor = Color(0xFF7D756B),
        ),
    )
}
