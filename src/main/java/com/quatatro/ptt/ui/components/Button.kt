/*
 * Wraps the Material 3 button with app sizing and color rules. ButtonSize sets the default
 * padding, height, corner radius and font size. ButtonVariant picks the container and content
 * colors from the current Material color scheme. Callers can replace the padding but not the font
 * size.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quatatro.ptt.ui.theme.AppFontSize
import com.quatatro.ptt.ui.theme.AppRadius
import com.quatatro.ptt.ui.theme.AppSpacing

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    contentPadding: PaddingValues = when (size) {
        // This default is evaluated from size at the call. For example, Lg with no contentPadding
        // gives space6 horizontal and space3 vertical padding.
        ButtonSize.Sm -> PaddingValues(horizontal = AppSpacing.space2, vertical = AppSpacing.space1)
        ButtonSize.Md -> PaddingValues(horizontal = AppSpacing.space4, vertical = AppSpacing.space2)
        ButtonSize.Lg -> PaddingValues(horizontal = AppSpacing.space6, vertical = AppSpacing.space3)
    },
    text: String
) {
    val colorScheme = MaterialTheme.colorScheme
    // Ghost keeps onSurface text on a transparent container, so only the label shows. Disabled
    // colors stay at the ButtonDefaults values.
    val buttonColors = when (variant) {
        ButtonVariant.Primary -> ButtonDefaults.buttonColors(
            containerColor = colorScheme.primary,
            contentColor = colorScheme.onPrimary
        )
        ButtonVariant.Secondary -> ButtonDefaults.buttonColors(
            containerColor = colorScheme.surface,
            contentColor = colorScheme.onSurface
        )
        ButtonVariant.Ghost -> ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = colorScheme.onSurface
        )
    }

    // The size's heightDp is added after whatever the caller's modifier already contains.
    val buttonModifier = modifier
        .height(size.heightDp)

    // Only Lg gets the larger lg radius; Sm and Md share md.
    val shape = RoundedCornerShape(if (size == ButtonSize.Lg) AppRadius.lg else AppRadius.md)

    // The full package name is needed because this function's own name, Button, would otherwise
    // resolve to itself and recurse.
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = buttonModifier,
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        contentPadding = contentPadding
    ) {
        // The font size follows the same size tier as the padding and height.
        Text(
            text = text,
            fontSize = when (size) {
                ButtonSize.Sm -> AppFontSize.sm
                ButtonSize.Md -> AppFontSize.md
                ButtonSize.Lg -> AppFontSize.lg
            }
        )
    }
}
