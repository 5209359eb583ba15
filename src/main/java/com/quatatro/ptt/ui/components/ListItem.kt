/*
 * Wraps the Material 3 list item so every row uses the app theme's surface colors and fixed font
 * sizes. The title is always shown. A second text line appears only when a subtitle is passed. A
 * tap handler is attached only when onClick is given. Leading and trailing slots are passed
 * through unchanged, and their colors come from the ListItemColors built below.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quatatro.ptt.ui.theme.AppFontSize
import androidx.compose.material3.ListItem as M3ListItem

@Composable
fun ListItem(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Read once so the Text slots and ListItemColors use the same scheme instead of mixing
    // lookups.
    val colorScheme = MaterialTheme.colorScheme

    // With a null onClick no clickable is chained on, so the row gets no ripple and no click
    // semantics. When present, clickable is applied after the caller's modifier.
    val baseModifier = if (onClick != null) {
        modifier.clickable(onClick = { onClick() })
    } else {
        modifier
    }

    M3ListItem(
        headlineContent = {
            Text(
                text = title,
                color = colorScheme.onSurface,
                fontSize = AppFontSize.md,
            )
        },
        supportingContent = subtitle?.let {
            {
                // A null subtitle makes supportingContent null, which lets M3ListItem lay out a
                // one-line row rather than reserving an empty second line.
                Text(
                    text = it,
                    color = colorScheme.onSurfaceVariant,
                    fontSize = AppFontSize.sm,
                )
            }
        },
        leadingContent = leadingContent,
        trailingContent = trailingContent,
        colors = ListItemColors(
            containerColor = colorScheme.surface,
            headlineColor = colorScheme.onSurface,
            supportingTextColor = colorScheme.onSurfaceVariant,
            leadingIconColor = colorScheme.onSurface,
            trailingIconColor = colorScheme.onSurfaceVariant,
            overlineColor = colorScheme.onSurfaceVariant,
            disabledHeadlineColor = colorScheme.onSurfaceVariant,
            disabledLeadingIconColor = colorScheme.onSurfaceVariant,
            disabledTrailingIconColor = colorScheme.onSurfaceVariant,
        ),
        modifier = baseModifier,
    )
}
