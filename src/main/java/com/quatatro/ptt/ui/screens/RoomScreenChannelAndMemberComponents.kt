/*
 * Builds the sheet UI for the room screen: a dimmed full-screen host for a bottom sheet, a channel
 * picker, an invite sheet and an audio-output picker. The channel picker splits groups into
 * sections via BuildChannelSections. For each row it works out online/total counts with
 * RoomResolvedPresenceCounts and a CHnnn code from the group's position in the full list, then
 * hands both to SharedChannelRow. Every sheet reports choices through callbacks carrying a group
 * id or an AudioRoutePreference. The caller owns selection and visibility; the only state kept
 * here is the channel list's scroll position.
 */
package com.quatatro.ptt.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.data.livekit.AudioRoutePreference
import com.quatatro.ptt.ui.theme.AppColors

/**
 * Full-screen host that pins its content to the bottom centre and calls onClose on system back.
 */
@Composable
fun FixedChannelOverlay(
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // While the overlay is composed, a back press goes to onClose, so the overlay is dismissed
    // instead of the screen underneath handling back.
    BackHandler(onBack = onClose)
    // The translucent black background acts as a scrim over the room screen; the drag handler
    // installed before it consumes every vertical drag event.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Swallow vertical drags so they don't reach the screen underneath
                detectVerticalDragGestures { change, _ ->
                    change.consume()
                }
            }
            .background(Color(0xB3000000)),
        contentAlignment = Alignment.BottomCenter,
        content = { content() }
    )
}

/**
 * Channel picker sheet; selecting, managing, creating and joining are all handed to the caller's
 * callbacks.
 */
@Composable
fun ChannelSheet(
    groups: List<GroupDto>,
    currentGroupId: String,
    currentGroupName: String,
    currentOnlineCount: Int,
    presenceMap: Map<String, GroupPresence>,
    inviteCode: String?,
    currentUserId: String?,
    onSelectGroup: (String) -> Unit,
    onManageGroup: (String) -> Unit,
    onCreateChannel: () -> Unit,
    onJoinChannel: () -> Unit,
    onClose: () -> Unit
) {
    val scrollState = rememberScrollState()
    // The sheet is capped at 620dp. The list below uses weight(1f, fill = false), so it shrinks to
    // its content when short and scrolls when long, keeping the action buttons and close button on
    // screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "频道",
            color = AppColors.dark.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "当前仍在「$currentGroupName」收听，可切换、新建或加入频道。",
            color = AppColors.dark.textSecondary,
            fontSize = 12.sp
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Sections are rebuilt on every recomposition from the current groups; each supplies a
            // title, its groups and whether its rows offer a manage action.
            val sections = BuildChannelSections(
                groups = groups,
                currentUserId = currentUserId
            )
            sections.forEach { section ->
                Text(
                    text = section.title,
                    color = AppColors.dark.accentSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                section.groups.forEach { group ->
                    val groupIndex = groups.indexOfFirst { it.id == group.id }.coerceAtLeast(0)
                    val selected = group.id == currentGroupId
                    val presence = presenceMap[group.id]
                    // The selected row can take the live room count, so its online figure is not
                    // left below what the room itself reports.
                    val counts = RoomResolvedPresenceCounts(
                        group = group,
                        presence = presence,
                        selected = selected,
                        currentOnlineCount = currentOnlineCount
                    )
                    val onlineCount = counts.online
                    val totalCount = counts.total
                    val frequency = channelCodeFor(group, groupIndex)
                    // Example subtitle for the third group, public, with 2 of 5 online: "CH003 ·
                    // 2/5 在线 · 公开频道".
                    val badges = buildString {
                        append(frequency)
                        append(" · ")
                        append("$onlineCount/$totalCount 在线")
                        // Extra badges are added only when channelBadgesFor returns a non-blank
                        // string, so no trailing separator appears.
                        channelBadgesFor(group).takeIf { it.isNotBlank() }?.let {
                            append(" · ")
                            append(it)
                        }
                    }
                    // Passing null for onManage when the section disallows management gives the
                    // row no manage handler, in addition to canManage being false.
                    SharedChannelRow(
                        title = group.name,
                        subtitle = badges,
                        selected = selected,
                        canManage = section.showManageAction,
                        onEnter = { onSelectGroup(group.id) },
                        onManage = if (section.showManageAction) {
                            { onManageGroup(group.id) }
                        } else {
                            null
                        }
                    )
                }
            }
        }
        Text(
            text = "频道操作",
            color = AppColors.dark.accentSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The create and join buttons each take weight 1f, so they split the row evenly; their
            // labels may wrap to two lines instead of being clipped.
            Button(
                onClick = onCreateChannel,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0x18FF9D24),
                    contentColor = AppColors.dark.accentSecondary
                )
            ) {
                Text(
                    text = "Create Channel",
                    fontSize = 12.sp,
                    maxLines = 2,
                    softWrap = true,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
            Button(
                onClick = onJoinChannel,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0x18FF9D24),
                    contentColor = AppColors.dark.accentSecondary
                )
            ) {
                Text(
                    text = "Join Channel",
                    fontSize = 12.sp,
                    maxLines = 2,
                    softWrap = true,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        }
        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "关闭",
                color = AppColors.dark.textSecondary
            )
        }
    }
}

/**
 * The group itself is unused; the code comes only from the 1-based index padded to three digits.
 * Index 0 gives "CH001", 41 gives "CH042", and 999 gives "CH1000".
 */
fun channelCodeFor(group: GroupDto, index: Int): String {
    return "CH${"%03d".format(index + 1)}"
}

/**
 * Merges the presence map, the live room count and member totals into one online/total pair in
 * which total is never below online.
 */
fun RoomResolvedPresenceCounts(
    group: GroupDto,
    presence: GroupPresence?,
    selected: Boolean,
    currentOnlineCount: Int,
    freshMemberTotal: Int? = null
): RoomPresenceCounts {
    // Only the selected group uses currentOnlineCount; other groups use 0 here, so their online
    // figure comes from presence alone.
    val effectiveSelectedOnline = if (selected) {
        currentOnlineCount
    } else {
        0
    }
    // With no presence entry and the group not selected, online is 0.
    val online = maxOf(presence?.onlineCount ?: 0, effectiveSelectedOnline)
    // The total comes from freshMemberTotal, then a positive presence total, then a positive
    // group.memberCount, else online. Each is raised to at least online. Example: presence online
    // 1 and total 0, selected with live count 3, memberCount 5: online is 3 and total is max(5, 3)
    // = 5.
    val total = when {
        freshMemberTotal != null -> maxOf(freshMemberTotal, online)
        presence != null && presence.totalCount > 0 -> maxOf(presence.totalCount, online)
        group.memberCount > 0 -> maxOf(group.memberCount, online)
        else -> online
    }
    // Flooring at zero keeps a negative input, such as a negative currentOnlineCount, from showing
    // as a negative count.
    return RoomPresenceCounts(
            online = online.coerceAtLeast(0),
            total = total.coerceAtLeast(0)
    )
}

/**
 * Adds "官方" only for an exact name match and "公开频道" for public groups, joined with " · ". Returns
 * an empty string when neither applies, which ChannelSheet then skips.
 */
private fun channelBadgesFor(group: GroupDto): String {
    return buildList {
        if (group.name == "官方公共频道") {
            add("官方")
        }
        if (group.isPublic) {
            add("公开频道")
        }
    }.joinToString(" · ")
}

/**
 * Thin wrapper that passes everything straight to QrShareDialog, including the fallback invite
 * code.
 */
@Composable
fun InviteSheet(
    groupId: String,
    groupName: String,
    fallbackInviteCode: String,
    onClose: () -> Unit
) {
    QrShareDialog(
        groupId = groupId,
        groupName = groupName,
        fallbackInviteCode = fallbackInviteCode,
        onClose = onClose
    )
}

/**
 * Audio route picker. Its highlight follows selectedPreference from the caller; tapping a choice
 * only reports it through onRouteSelected, so the highlight moves only after the caller supplies
 * the new preference.
 */
@Composable
fun AudioOutputSheet(
    selectedPreference: AudioRoutePreference,
    onRouteSelected: (AudioRoutePreference) -> Unit,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "音频设置",
            color = AppColors.dark.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "选择对讲声音从哪里播放。",
            color = AppColors.dark.textSecondary,
            fontSize = 12.sp
        )
        AudioChoice(
            title = "扬声器",
            subtitle = "外放收听，适合车载和调度场景",
            selected = selectedPreference == AudioRoutePreference.SPEAKER,
            onClick = { onRouteSelected(AudioRoutePreference.SPEAKER) }
        )
        AudioChoice(
            title = "听筒",
            subtitle = "靠近耳边收听，适合临时私密场景",
            selected = selectedPreference == AudioRoutePreference.EARPIECE,
            onClick = { onRouteSelected(AudioRoutePreference.EARPIECE) }
        )
        // The Bluetooth / external device choice maps to DEFAULT_SPEAKER, not to a separate
        // Bluetooth value.
        AudioChoice(
            title = "蓝牙 / 外部设备",
            subtitle = "连接蓝牙耳机、车机或有线耳麦时，麦克风和声音优先走外设；未连接通话设备时自动使用扬声器",
            selected = selectedPreference == AudioRoutePreference.DEFAULT_SPEAKER,
            onClick = { onRouteSelected(AudioRoutePreference.DEFAULT_SPEAKER) }
        )
        // The Bluetooth settings shortcut appears only while DEFAULT_SPEAKER is selected. The
        // context is read during composition because LocalContext cannot be read inside the click
        // lambda, which captures it.
        if (selectedPreference == AudioRoutePreference.DEFAULT_SPEAKER) {
            val context = LocalContext.current
            TextButton(
                onClick = { OpenBluetoothSettings(context) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "打开蓝牙设置",
                    color = AppColors.dark.accentSecondary
                )
            }
        }
        // Closing only calls onClose; the chosen route has already been reported through
        // onRouteSelected.
        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "关闭",
                color = AppColors.dark.textSecondary
            )
        }
    }
}
