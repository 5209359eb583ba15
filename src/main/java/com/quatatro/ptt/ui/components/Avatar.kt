/*
 * Renders a circular avatar that shows the image at the given URL when one is provided, and
 * otherwise the uppercased first letter of the name, or "?" when the name is blank; the size
 * choice sets both the circle diameter and the letter's font size.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import com.quatatro.ptt.ui.theme.AppFontSize
import com.quatatro.ptt.ui.theme.LocalAppColors

/** Uppercased first non-blank character of [text], or "?" if there is none. */
private fun firstLetter(text: String?): String {
    if (text.isNullOrBlank()) return "?"
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return "?"
    return trimmed[0].uppercaseChar().toString()
}

@Composable
fun Avatar(
    modifier: Modifier = Modifier,
    size: AvatarSize = AvatarSize.Md,
    imageUrl: String? = null,
    name: String? = null
) {
    val colors = LocalAppColors.current
    // Each size maps to its own font step, so the initial scales along with the circle.
    val fontSize = when (size) {
        AvatarSize.Sm -> AppFontSize.xs
        AvatarSize.Md -> AppFontSize.sm
        AvatarSize.Lg -> AppFontSize.md
    }

    Box(
        modifier = modifier
            .size(size.value)
            .clip(CircleShape)
            .background(colors.bgTertiary),
        contentAlignment = Alignment.Center
    ) {
        // A blank URL falls back to the initial rather than attempting an image load.
        if (imageUrl != null && imageUrl.isNotBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(size.value)
                    .clip(CircleShape)
            )
        } else {
            // Surrounding spaces are trimmed first, so a name of "  bob" shows "B".
            Text(
                text = firstLetter(name),
                color = colors.textPrimary,
                fontSize = fontSize
            )
        }
    }
}
