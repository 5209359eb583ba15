package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.ui.theme.AppFontFamily

/**
 * The kind of channel, as the entry message names it: official, public or private. A group not
 * yet loaded is just "频道".
 */
internal fun channelIdentityLabel(group: GroupDto?): String = when {
    group == null -> "频道"
    group.isOfficial || group.name == "官方公共频道" -> "官方频道"
    group.isPublic -> "公开频道"
    else -> "私有频道"
}

/**
 * Minutes, seconds and tenths: 12_345 ms gives "00:12.3". Negative values show as zero.
 */
internal fun formatB092TenthsTimer(ms: Long): String {
    val tenths = ms.coerceAtLeast(0L) / 100L
    return "%02d:%02d.%d".format(tenths / 600L, (tenths / 10L) % 60L, tenths % 10L)
}

@Composable
fun RoomHeader(
    groupName: String,
    inviteCode: String,
    connectionLabel: String,
    connectionState: PttLiveKitManager.ConnState,
) {
    val dotColor = when (connectionState) {
        PttLiveKitManager.ConnState.CONNECTED -> AppColors.dark.statusOnline
        PttLiveKitManager.ConnState.CONNECTING,
        PttLiveKitManager.ConnState.RECONNECTING -> AppColors.dark.accentSecondary
        PttLiveKitManager.ConnState.DISCONNECTED,
        PttLiveKitManager.ConnState.FAILED -> AppColors.dark.statusError
        PttLiveKitManager.ConnState.IDLE -> AppColors.dark.statusIdle
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag("b092-room-header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                groupName,
                color = AppColors.dark.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(7.dp).background(dotColor, CircleShape))
                Text(connectionLabel, color = dotColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A group without an invite code shows no code.
        if (inviteCode.isNotBlank()) {
            Column(horizontalAlignment = Alignment.End) {
                Text("频道码", color = AppColors.dark.textSecondary, fontSize = 10.sp)
                Text(
                    inviteCode,
                    color = AppColors.dark.accentSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFontFamily.mono,
                )
            }
        }
    }
}
