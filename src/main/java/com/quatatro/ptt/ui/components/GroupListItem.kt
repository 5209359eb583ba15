/*
 * Renders one tappable group row in a dark card: an avatar from the group name, the name over a
 * subtitle, and a trailing element. The trailing element is a pill-shaped action chip when both
 * actionLabel and onAction are supplied, otherwise a microphone icon. Tapping anywhere else on the
 * row calls onClick.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.ui.theme.AppFontSize
import com.quatatro.ptt.ui.theme.AppSpacing

@Composable
fun GroupListItem(
    name: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    // The clickable comes after the vertical padding, so the 5dp gap above and below the card does
    // not respond to taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clickable(onClick = onClick)
    ) {
        // Background and border use the same 8dp shape so the fill and outline match. The padding
        // is applied last, which insets the content inside the border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color(0x0FFFFFFF),
                    RoundedCornerShape(8.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color(0x1FFFFFFF),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = AppSpacing.space3, vertical = AppSpacing.space3),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(
                name = name,
                size = AvatarSize.Sm
            )

            Spacer(modifier = Modifier.width(AppSpacing.space3))

            // A weight of 1f lets the text column take all leftover width, which pushes the
            // trailing chip or icon to the end of the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = name,
                    color = Color(0xFFFFF8ED),
                    fontSize = AppFontSize.md,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = subtitle,
                    color = Color(0xFFAAA197),
                    fontSize = AppFontSize.sm
                )
            }

            Spacer(modifier = Modifier.width(AppSpacing.space2))

            // Show a clickable action chip only when both label and handler are given
            if (actionLabel != null && onAction != null) {
                // The chip has its own clickable, so taps on the chip run onAction rather than the
                // row's onClick.
                Text(
                    text = actionLabel,
                    modifier = Modifier
                        .background(Color(0x18FF9D24), RoundedCornerShape(999.dp))
                        .border(1.dp, Color(0x55FF9D24), RoundedCornerShape(999.dp))
                        .clickable(onClick = onAction)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color(0xFFFFC464),
                    fontWeight = FontWeight.Bold
                )
            } else {
                // The icon has no click handler of its own, so taps on it fall through to the
                // row's onClick.
                Icon(Icons.Default.Mic, contentDescription = "进入 PTT", tint = Color(0xFFFF9D24))
            }

            Spacer(modifier = Modifier.width(AppSpacing.space2))
        }
    }
}
