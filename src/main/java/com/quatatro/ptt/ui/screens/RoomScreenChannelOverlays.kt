/*
 * Draws the room screen's channel overlays from the shared RoomScreenScope state: the channel
 * picker sheet, the create and join dialogs, an approval notice, a prompt to switch after a create
 * or join, and an explanation when emergency calling is off. Each overlay shows while its flag or
 * nullable field in the scope is set, and its callbacks clear that field to hide it. Create and
 * join never switch channels directly. Their success callbacks store a PendingChannelSwitch, and
 * the result dialogs turn that into an optional onSwitchChannel call. The emergency dialog can
 * open the create dialog by setting showCreateChannel.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.ui.components.ToastType
import com.quatatro.ptt.vm.JoinTab

import kotlinx.coroutines.launch

/**
 * Composes the three groups in this order, and each one decides for itself whether anything is
 * visible.
 */
@Composable
internal fun RoomChannelOverlays(scope: RoomScreenScope) {
    RoomChannelPicker(scope)
    RoomCreateAndJoinOverlays(scope)
    RoomChannelResultDialogs(scope)
}

@Composable
private fun RoomChannelPicker(scope: RoomScreenScope) {
    // 频道选择 / 管理 / 创建 / 加入
    if (scope.showChannelSheet) {
        FixedChannelOverlay(
            onClose = { scope.showChannelSheet = false },
            content = {
                ChannelSheet(
                    groups = scope.groups.groups,
                    currentGroupId = scope.groupId,
                    currentGroupName = scope.currentGroup?.name ?: "当前频道",
                    currentOnlineCount = scope.remoteParticipantCount + 1,
                    presenceMap = scope.presenceMap,
                    inviteCode = scope.accountDisplay,
                    currentUserId = scope.currentUserId,
                    onSelectGroup = { id ->
                        if (scope.emergencyMode) {
                            // The toast is launched on the screen's coroutine scope because the
                            // click handler is not a coroutine. While emergency mode is on, the
                            // sheet stays open and no switch is attempted.
                            scope.coroutineScope.launch {
                                scope.toast.show("紧急报警中，请先结束紧急状态再切换频道", ToastType.Info)
                            }
                        } else {
                            scope.showChannelSheet = false
                            // Picking the channel already in use only closes the sheet and does
                            // not call onSwitchChannel.
                            if (id != scope.groupId) scope.onSwitchChannel(id)
                        }
                    },
                    onManageGroup = { id ->
                        scope.showChannelSheet = false
                        scope.onManageChannel(id)
                    },
                    onCreateChannel = { scope.showCreateChannel = true },
                    onJoinChannel = { scope.showJoinChannel = true },
                    onClose = { scope.showChannelSheet = false },
                )
            },
        )
    }
}

@Composable
private fun RoomCreateAndJoinOverlays(scope: RoomScreenScope) {
    // 创建新频道
    if (scope.showCreateChannel) {
        // The dialog is hidden only inside the callback given to createGroup, so it stays open
        // until that callback runs.
        CreateGroupDialog(
            onDismiss = { scope.showCreateChannel = false },
            onConfirm = { name, isPublic, budget, joinPolicy ->
                scope.groupListVm.createGroup(name, isPublic, budget, joinPolicy) { newId ->
                    scope.showCreateChannel = false
                    // A blank name falls back to a default label in the switch prompt only. The
                    // name passed to createGroup is unchanged.
                    scope.pendingChannelSwitch =
                        PendingChannelSwitch(newId, name.ifBlank { "新频道" }, PendingChannelAction.CREATED)
                }
            },
        )
    }

    // 加入新频道（邀请码 / 浏览公开频道）
    JoinGroupBottomSheet(
        visible = scope.showJoinChannel,
        state = scope.joinState,
        scanEnabled = false,
        onDismiss = {
            scope.showJoinChannel = false
            scope.groupListVm.resetJoin()
        },
        onSelectTab = scope.groupListVm::selectTab,
        onQueryChange = scope.groupListVm::updateQuery,
        onSearch = { scope.groupListVm.searchPublic() },
        onJoinCode = {
            scope.groupListVm.joinByCode(scope.joinState.query) { joinedId ->
                scope.showJoinChannel = false
                // Joining by code yields only an id, so the prompt uses a generic label. Closing
                // the sheet through onDismiss, not here, is what calls resetJoin.
                scope.pendingChannelSwitch =
                    PendingChannelSwitch(joinedId, "新加入的频道", PendingChannelAction.JOINED)
            }
        },
        onJoinPublic = { g ->
            scope.groupListVm.joinPublic(g) { joinedId ->
                scope.showJoinChannel = false
                // A public join already has the group object, so the prompt can show its real
                // name.
                scope.pendingChannelSwitch =
                    PendingChannelSwitch(joinedId, g.name, PendingChannelAction.JOINED)
            }
        },
        onScanRequest = { scope.groupListVm.selectTab(JoinTab.ByCode) },
    )
}

@Composable
private fun RoomChannelResultDialogs(scope: RoomScreenScope) {
    // Shown for as long as approvalNotice is non-null. Both dismissal and the button call
    // consumeApprovalNotice.
    scope.approvalNotice?.let { notice ->
        val groupListVm = scope.groupListVm
        AlertDialog(
            modifier = Modifier.testTag("join-approval-submitted-dialog"),
            onDismissRequest = groupListVm::consumeApprovalNotice,
            confirmButton = {
                TextButton(onClick = scope.groupListVm::consumeApprovalNotice) {
                    // The button label comes from the notice rather than a fixed string.
                    Text(
                        notice.action,
                        color = AppColors.dark.accentSecondary,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            title = {
                Text(
                    notice.title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    notice.message,
                    color = AppColors.dark.textSecondary,
                    fontSize = 13.sp,
                )
            },
            containerColor = AppColors.dark.bgSecondary,
            titleContentColor = AppColors.dark.textPrimary,
            textContentColor = AppColors.dark.textSecondary,
        )
    }

    // 创建/加入频道成功 → 询问是否切换
    scope.pendingChannelSwitch?.let { sw ->
        val title = if (sw.action == PendingChannelAction.CREATED) "频道已创建" else "已加入频道"
        // The created case suggests inviting members. The joined case notes that staying keeps the
        // current channel listening.
        val message = if (sw.action == PendingChannelAction.CREATED)
            "是否现在进入「${sw.name}」？进入后可在“成员”中邀请伙伴加入。"
        else
            "是否现在进入「${sw.name}」？留在当前频道时，当前频道会继续收听。"
        // Every exit clears pendingChannelSwitch. Only confirm also closes the picker sheet, and
        // it switches only when the new id differs from the current group.
        DarkConfirmDialog(
            title = title,
            message = message,
            confirmText = "进入新频道",
            cancelText = "暂不切换",
            onDismiss = { scope.pendingChannelSwitch = null },
            onConfirm = {
                scope.pendingChannelSwitch = null
                scope.showChannelSheet = false
                if (sw.groupId != scope.groupId) scope.onSwitchChannel(sw.groupId)
            },
            onSecondary = { scope.pendingChannelSwitch = null },
        )
    }

    // Composed after the switch prompt so both result dialogs live in one place.
    RoomEmergencyDisabledDialog(scope)
}

@Composable
private fun RoomEmergencyDisabledDialog(scope: RoomScreenScope) {
    // 紧急呼叫不可用 → 说明原因
    scope.emergencyDisabledDialog?.let { msg ->
        val official = msg.startsWith("官方")
        // In the public case, confirm clears this dialog and opens the create-channel dialog.
        // Otherwise every button just clears it.
        DarkConfirmDialog(
            title = if (official) "公共频道暂不支持紧急呼叫" else "本频道已关闭紧急呼叫",
            message = if (official) {
                "紧急呼叫适用于自建频道或团队频道。创建频道并邀请成员后，可使用 SOS。"
            } else {
                // For the non-public case the message is shown exactly as stored in the scope.
                msg
            },
            confirmText = if (official) "创建频道" else "知道了",
            cancelText = if (official) "知道了" else "关闭",
            onDismiss = { scope.emergencyDisabledDialog = null },
            onConfirm = {
                scope.emergencyDisabledDialog = null
                if (official) scope.showCreateChannel = true
            },
            onSecondary = { scope.emergencyDisabledDialog = null },
        )
    }
}
