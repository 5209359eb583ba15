/*
 * Renders a small pill-shaped label. The chosen BadgeColor picks a status or accent color from the
 * current app palette, and that color fills a circle-shaped background behind extra-small text.
 * Because content comes last and has no default, callers that skip the earlier arguments must pass
 * it by name.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quatatro.ptt.ui.theme.AppFontSize
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.ui.theme.LocalAppColors

@Composable
fun Badge(
    color: BadgeColor = BadgeColor.Info,
    modifier: Modifier = Modifier,
    content: String
) {
    val colors = LocalAppColors.current
    // Offline uses the idle status color, not a separate offline one. The when is an expression,
    // so any new BadgeColor entry needs a branch here.
    val bg = when (color) {
        BadgeColor.Online -> colors.statusOnline
        BadgeColor.Offline -> colors.statusIdle
        BadgeColor.Error -> colors.statusError
        BadgeColor.Info -> colors.accent
    }

    // Background comes before padding in the chain, so the color fills the padded area.
    // CircleShape on a wider box gives rounded pill ends.
    Box(
        modifier = modifier
            .background(bg, CircleShape)
            .padding(horizontal = AppSpacing.space2, vertical = AppSpacing.space1),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = content,
            color = colors.bgPrimary,
            fontSize = AppFontSize.xs
        )
    }
}
