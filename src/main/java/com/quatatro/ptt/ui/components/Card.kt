package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quatatro.ptt.ui.theme.AppRadius

/**
 * Card container component wrapping Material3 Card
 *
 * Provides consistent card styling:
 * - Rounded corners (large radius)
 * - Elevation (default level 1)
 * - Surface color background
 * - Internal padding (default medium)
 *
 * @param modifier Modifier for the card
 * @param padding Internal padding size
 * @param elevation Elevation level
 * @param content Card content
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: CardPadding = CardPadding.Md,
    elevation: CardElevation = CardElevation.Level1,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(AppRadius.lg)

    val colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    )

    // Only the resting elevation is set; other interaction states keep Material defaults.
    val elevationValue = CardDefaults.cardElevation(
        defaultElevation = elevation.value
    )

    // Fully qualified because this function is also named Card; an unqualified call would resolve
    // to itself and recurse.
    androidx.compose.material3.Card(
        modifier = modifier,
        shape = shape,
        colors = colors,
        elevation = elevationValue
    ) {
        // Padding sits on an inner Box so it insets content while the caller's modifier still
        // sizes the card surface.
        Box(
            modifier = Modifier.padding(padding.value)
        ) {
            content()
        }
    }
}
