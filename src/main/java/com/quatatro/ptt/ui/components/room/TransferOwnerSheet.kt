/*
 * Shows a full-width dark panel that lists group members as rows the user can tap, for picking
 * which member should take over as owner. Each tap passes that member's userId to onSelect. The
 * panel only reports the choice. Each member's presence sets the colour of a status dot and a
 * status label. An empty list shows a single notice line instead of rows.
 */
package com.quatatro.ptt.ui.components.room

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

import com.quatatro.ptt.data.dto.GroupMemberDto

/**
 * The caller's modifier is applied first, so the fill, background, padding and test tag are
 * layered on top of whatever the caller passes.
 */
@Composable
fun TransferOwnerSheet(members: List<GroupMemberDto>, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF0B0B0B))
            .padding(24.dp)
            .testTag("transfer-owner-sheet"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("转让频道主", color = Color(0xFFFFF8ED), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("选择一名成员接管频道主权限。", color = Color(0xFFAAA197), fontSize = 12.sp)
        // With no members there are no rows, so onSelect can never fire.
        if (members.isEmpty()) {
            Text("暂无可转让成员", color = Color(0xFFFFC464))
        } else members.forEach { member ->
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0x0FFFFFFF), shape = RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0x1FFFFFFF), shape = RoundedCornerShape(8.dp))
                    .clickable { onSelect(member.userId) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only a presence exactly equal to "online" gets the green dot. Any other value,
                // including unexpected ones, falls back to the grey "offline" look.
                Box(
                    modifier = Modifier.size(8.dp)
                        .background(if (member.presence == "online") Color(0xFF45D07A) else Color(0xFF7D756B), shape = CircleShape),
                )
                // weight(1f) gives the name column all leftover width, which keeps the trailing
                // label at the right edge. Long names are cut to one line with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(member.displayName, color = Color(0xFFFFF8ED), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        if (member.presence == "online") "在线" else "离线",
                        color = Color(0xFFAAA197),
                        fontSize = 12.sp,
                    )
                }
                // This label has no click handler of its own. Tapping it triggers the whole row's
                // clickable.
                Text("转让", color = Color(0xFFFFC464), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
