/*
 * Draws one channel entry as a rounded, full-width card with a round badge, a one-line title and
 * subtitle, and circular icon buttons at the end. Tapping the card or its mic button calls
 * onEnter. Both are disabled while the channel is selected, so the current channel cannot be
 * entered again. A manage button appears only when canManage is true and onManage is non-null, and
 * manageFirst puts it before or after the enter button. ChannelIconButton draws each circular
 * button and tags it with its label for UI tests.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Channel card with an enter button and an optional manage button. */
@Composable
fun SharedChannelRow(
    title: String,
    subtitle: String,
    selected: Boolean = false,
    canManage: Boolean = false,
    manageFirst: Boolean = true,
    onEnter: () -> Unit,
    onManage: (() -> Unit)? = null
) {
    // Padding comes after background, border and clickable, so the inner 12/11 dp spacing sits
    // inside the card's fill and touch area, while the 5 dp vertical padding before them stays
    // outside as a gap between rows. A selected row uses higher-alpha fill and border colours.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(Color(if (selected) 0x18FF9D24 else 0x0FFFFFFF), RoundedCornerShape(10.dp))
            .border(1.dp, Color(if (selected) 0x55FF9D24 else 0x1FFFFFFF), RoundedCornerShape(10.dp))
            .clickable(enabled = !selected) { onEnter() }
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 999 dp radius is more than half of the 34 dp size, so the corners are clamped into a
        // full circle. The same trick shapes the buttons.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Color(0x18FF9D24), RoundedCornerShape(999.dp))
                .border(1.dp, Color(0x33FF9D24), RoundedCornerShape(999.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("CH", color = Color(0xFFFFC464), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the badge, spacers and
        // buttons. Long titles and subtitles then ellipsize on one line instead of pushing the
        // buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Color(0xFFFFF8ED),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                subtitle,
                color = Color(0xFFAAA197),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // This condition appears again at 105 with manageFirst negated, so at most one manage
        // button is drawn. Its spacer follows it here and comes before it there, which keeps 6 dp
        // between it and the enter button in either order.
        if (manageFirst && canManage && onManage != null) {
            ChannelIconButton(label = "管理频道", onClick = onManage) {
                Icon(
                    imageVector = Icons.Default.ChatBubbleOutline,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Color(0xFFFFF8ED)
                )
            }
            Spacer(Modifier.width(6.dp))
        }
        // The label also becomes the test tag, so the enter button carries a different tag when
        // the row is selected. Its enabled flag matches the row's clickable.
        ChannelIconButton(
            label = if (selected) "当前频道" else "进入频道",
            enabled = !selected,
            filled = false,
            onClick = onEnter
        ) {
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color(if (selected) 0xFFAAA197 else 0xFFFFC464)
            )
        }
        if (!manageFirst && canManage && onManage != null) {
            Spacer(Modifier.width(6.dp))
            ChannelIconButton(label = "管理频道", onClick = onManage) {
                Icon(
                    imageVector = Icons.Default.ChatBubbleOutline,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Color(0xFFFFF8ED)
                )
            }
        }
    }
}

/**
 * Circular 34 dp button. filled picks a solid background, and enabled dims the border and turns
 * off clicks. Callers pass icons with a null contentDescription, so the testTag set from label is
 * what tells the buttons apart.
 */
@Composable
private fun ChannelIconButton(
    label: String,
    filled: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(
                if (filled) Color(0xFFFF9D24) else Color.Transparent,
                RoundedCornerShape(999.dp)
            )
            .border(
                1.dp,
                if (enabled) Color(0x66FF9D24) else Color(0x22FFFFFF),
                RoundedCornerShape(999.dp)
            )
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(label),
        contentAlignment = Alignment.Center
    ) { content() }
}
