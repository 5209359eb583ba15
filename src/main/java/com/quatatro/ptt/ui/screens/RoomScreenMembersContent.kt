/*
 * Builds the bottom-sheet content that lists a channel's members, either to manage them or to pick
 * someone for a direct call, depending on MemberSheetMode. MembersSheetContent starts loading from
 * MembersViewModel and collects its state. It turns that state into one MembersModel through
 * ResolveMembersModel, then draws the dialogs and the body from that model. Dialogs are driven by
 * the remembered MembersDialogState: setting one of its fields opens a dialog, and clearing it
 * closes that dialog. Per-member actions are gated by ResolveMemberActionPermissions, which is
 * evaluated again for each row and for the action dialog.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.ui.identity.IdentityDisplay
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.ui.theme.AppFontFamily
import com.quatatro.ptt.vm.MembersUiState
import com.quatatro.ptt.vm.MembersViewModel

/**
 * Reduces the view-model state and the caller's counts into the values the sheet renders, so every
 * child composable reads the same member list, role and policy.
 */
private fun ResolveMembersModel(
    state: MembersUiState,
    currentUserId: String?,
    onlineCount: Int,
    totalCount: Int,
): MembersModel {
    // Only a Success state carries members. For Loading or Error, the list is empty and the counts
    // passed in are used unchanged.
    val success = state as? MembersUiState.Success
    // Duplicate userIds keep their first entry, so the counts and rows show each member once.
    val members = success?.members.orEmpty().distinctBy { it.userId }
    val currentMember = members.find { it.userId == currentUserId }
    // Loaded members override the counts passed in; the current user always counts as online.
    val resolvedOnlineCount = success?.let {
        // Example: the current user is offline, B is online, C is offline but speaking, and D is
        // offline. The count is 3 and the total is 4. With no one online and the current user
        // missing from the list, the floor still yields 1.
        members.count { member ->
            member.userId == currentUserId || member.presence == "online" || member.currentSpeaker
        }.coerceAtLeast(if (members.isNotEmpty()) 1 else 0)
    } ?: onlineCount
    // The total is the deduplicated list size, but never below 1 when a user is signed in. So a
    // loaded but empty list still shows 0/1 rather than 0/0.
    val resolvedTotalCount = success?.let {
        members.size.coerceAtLeast(if (currentUserId != null) 1 else 0)
    } ?: totalCount
    // This reads the raw list rather than the deduplicated one. distinctBy keeps first
    // occurrences, so both give the same entry.
    val currentUserRole = success?.members?.find { it.userId == currentUserId }?.role
    val directCallPolicy = success?.group?.directCallPolicy
    // The current user and the current speaker both count here, but only for people other than the
    // caller.
    val hasOnlineOtherMember = members.any { it.userId != currentUserId && (it.presence == "online" || it.currentSpeaker) }
    // The branches are checked in order: a disabled policy always wins. The permission message is
    // used only when someone else is reachable but the policy does not allow ordinary members to
    // call and the caller is not owner or admin. Otherwise the generic no-one-available text is
    // used.
    val unavailableText = when {
        directCallPolicy == "disabled" -> "本频道已关闭单呼"
        hasOnlineOtherMember && directCallPolicy != "all_members" && currentUserRole !in setOf("owner", "admin") -> "频道主尚未开启成员单呼"
        else -> "当前没有可呼叫的在线成员"
    }

    return MembersModel(
        state = state,
        success = success,
        members = members,
        currentMember = currentMember,
        onlineCount = resolvedOnlineCount,
        totalCount = resolvedTotalCount,
        currentUserRole = currentUserRole,
        directCallPolicy = directCallPolicy,
        directCallUnavailableText = unavailableText,
    )
}

/**
 * Entry point of the sheet. The caller supplies the live talk state (speaking flag, speaker name)
 * and fallback counts, and receives callbacks for invite, join requests, close, direct call and
 * membership changes.
 */
@Composable
fun MembersSheetContent(
    groupId: String,
    mode: MemberSheetMode,
    currentUserName: String?,
    onlineCount: Int,
    totalCount: Int,
    isSpeaking: Boolean,
    currentSpeakerName: String?,
    currentUserId: String?,
    onInvite: () -> Unit,
    onJoinRequests: () -> Unit,
    onClose: () -> Unit,
    vm: MembersViewModel,
    onDirectCall: (GroupMemberDto) -> Unit,
    onMembersChanged: () -> Unit,
) {
    // The load is keyed on groupId, so it runs on first composition and again only when the
    // channel changes, not on every recomposition.
    LaunchedEffect(groupId) { vm.load(groupId) }
    val membersState by vm.state.collectAsState()
    // The dialog state survives recompositions of this sheet and is shared by all three dialogs
    // and the rows that open them.
    val dialogs = remember { MembersDialogState() }
    // The model is recomputed on every recomposition from the latest collected state, so it always
    // matches what the view model last emitted.
    val model = ResolveMembersModel(membersState, currentUserId, onlineCount, totalCount)

    // The dialogs are composed before the body, and each one returns early unless its target field
    // in dialogs is set.
    RemarkDialog(groupId, dialogs, vm)
    RemoveMemberDialog(groupId, dialogs, vm, onMembersChanged)
    // The action dialog exists only in members mode. In picker mode, rows call onDirectCall
    // directly instead of selecting a member.
    if (mode == MemberSheetMode.MEMBERS) {
        MemberActionDialog(groupId, currentUserId, model.currentUserRole, model.directCallPolicy, dialogs, vm, onDirectCall)
    }
    MembersBody(mode, currentUserName, isSpeaking, currentSpeakerName, currentUserId, model, dialogs, onInvite, onJoinRequests, onClose, onDirectCall)
}

@Composable
private fun RemarkDialog(
    groupId: String,
    dialogs: MembersDialogState,
    vm: MembersViewModel,
) {
    // A non-null remarkTargetUserId is the open flag. Every button clears it, and dismissing
    // clears it too, so the dialog closes after any choice.
    if (dialogs.remarkTargetUserId == null) return
    // Saving trims the text, and a blank result is sent as null, so saving an empty field has the
    // same effect as the clear button. Input is cut to 64 characters as it is typed or pasted.
    AlertDialog(
        onDismissRequest = { dialogs.remarkTargetUserId = null },
        confirmButton = {
            TextButton(onClick = {
                val value = dialogs.remarkText.trim().ifBlank { null }
                dialogs.remarkTargetUserId?.let { vm.updateRemark(groupId, it, value) }
                dialogs.remarkTargetUserId = null
            }) { Text("保存") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Clears the remark by sending null without touching the typed text. The field is
                // refilled the next time the dialog is opened from the action menu.
                TextButton(onClick = {
                    dialogs.remarkTargetUserId?.let { vm.updateRemark(groupId, it, null) }
                    dialogs.remarkTargetUserId = null
                }) { Text("清除备注") }
                TextButton(onClick = { dialogs.remarkTargetUserId = null }) { Text("取消") }
            }
        },
        title = { Text("设置成员备注") },
        text = {
            OutlinedTextField(
                value = dialogs.remarkText,
                onValueChange = { dialogs.remarkText = it.take(64) },
                label = { Text("备注") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = AppColors.dark.textPrimary,
                    unfocusedTextColor = AppColors.dark.textPrimary,
                    focusedContainerColor = AppColors.dark.bgTertiary,
                    unfocusedContainerColor = AppColors.dark.bgTertiary,
                    cursorColor = AppColors.dark.accent,
                    focusedIndicatorColor = AppColors.dark.accent,
                    unfocusedIndicatorColor = Color(0xFF403A35),
                    focusedLabelColor = AppColors.dark.accent,
                    unfocusedLabelColor = AppColors.dark.textSecondary,
                ),
            )
        },
        containerColor = AppColors.dark.bgSecondary,
        titleContentColor = AppColors.dark.textPrimary,
        textContentColor = AppColors.dark.textSecondary,
    )
}

@Composable
private fun RemoveMemberDialog(
    groupId: String,
    dialogs: MembersDialogState,
    vm: MembersViewModel,
    onMembersChanged: () -> Unit,
) {
    // Only a member already chosen for removal shows this dialog; a null pendingRemoveMember draws
    // nothing.
    val member = dialogs.pendingRemoveMember ?: return
    // Confirming also clears selectedMember, which closes the action dialog that stays open
    // beneath this one. Cancelling clears only the pending member and returns to the action
    // dialog.
    DarkConfirmDialog(
        title = "确认移出成员",
        message = "移出后，对方将无法进入该频道，重新加入需要再次邀请。",
        confirmText = "确认移出",
        cancelText = "取消",
        onDismiss = { dialogs.pendingRemoveMember = null },
        onConfirm = {
            vm.removeMember(groupId, member.userId, onMembersChanged)
            dialogs.pendingRemoveMember = null
            dialogs.selectedMember = null
        },
        onSecondary = { dialogs.pendingRemoveMember = null },
    )
}

@Composable
private fun MemberActionDialog(
    groupId: String,
    currentUserId: String?,
    currentUserRole: String?,
    directCallPolicy: String?,
    dialogs: MembersDialogState,
    vm: MembersViewModel,
    onDirectCall: (GroupMemberDto) -> Unit,
) {
    // Opens for the member set in selectedMember. If the permissions deny opening, nothing is
    // drawn, even though the selection is still set.
    val member = dialogs.selectedMember ?: return
    val permissions = ResolveMemberActionPermissions(currentUserId, currentUserRole, directCallPolicy, member)
    if (!permissions.canOpen) return

    AlertDialog(
        onDismissRequest = { dialogs.selectedMember = null },
        confirmButton = { MemberActionButtons(groupId, member, permissions, dialogs, vm, onDirectCall) },
        dismissButton = { TextButton(onClick = { dialogs.selectedMember = null }) { Text("取消") } },
        title = { Text(member.displayName.ifBlank { "成员" }, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("选择要执行的成员操作。")
                // Joins the non-null parts with " · ". For example, a role label R, presence
                // "online" and remark "abc" give "R · online · 备注 abc". A blank remark is left
                // out.
                Text(listOfNotNull(IdentityDisplay.roleLabel(member.role), member.presence, member.remark?.takeIf { it.isNotBlank() }?.let { "备注 $it" }).joinToString(" · "), color = AppColors.dark.textSecondary, fontSize = 12.sp)
            }
        },
        containerColor = AppColors.dark.bgSecondary,
        titleContentColor = AppColors.dark.textPrimary,
        textContentColor = AppColors.dark.textSecondary,
    )
}

@Composable
private fun MemberActionButtons(
    groupId: String,
    member: GroupMemberDto,
    permissions: MemberActionPermissions,
    dialogs: MembersDialogState,
    vm: MembersViewModel,
    onDirectCall: (GroupMemberDto) -> Unit,
) {
    // Each button is shown only when its permission flag is set, so the column may contain from
    // none to all four actions.
    Column {
        if (permissions.canDirectCall) {
            TextButton(onClick = {
                onDirectCall(member)
                dialogs.selectedMember = null
            }) { Text("发起单呼") }
        }
        if (permissions.canChangeRole) {
            // The role toggles: an admin is sent as "member", and any other role is sent as
            // "admin".
            TextButton(onClick = {
                vm.changeRole(groupId, member.userId, if (member.role == "admin") "member" else "admin")
                dialogs.selectedMember = null
            }) { Text(if (member.role == "admin") "取消管理员" else "设为管理员", color = AppColors.dark.accentSecondary) }
        }
        if (permissions.canRemark) {
            // Switches from the action dialog to the remark dialog. The remark dialog's text is
            // pre-filled with the current remark, or empty if there is none.
            TextButton(onClick = {
                dialogs.remarkTargetUserId = member.userId
                dialogs.remarkText = member.remark.orEmpty()
                dialogs.selectedMember = null
            }) { Text("设置备注") }
        }
        if (permissions.canRemove) {
            // selectedMember is left set here, so the confirmation opens on top of the action
            // dialog rather than replacing it.
            TextButton(onClick = { dialogs.pendingRemoveMember = member }) { Text("移出成员", color = AppColors.dark.statusError) }
        }
    }
}

@Composable
private fun MembersBody(
    mode: MemberSheetMode,
    currentUserName: String?,
    isSpeaking: Boolean,
    currentSpeakerName: String?,
    currentUserId: String?,
    model: MembersModel,
    dialogs: MembersDialogState,
    onInvite: () -> Unit,
    onJoinRequests: () -> Unit,
    onClose: () -> Unit,
    onDirectCall: (GroupMemberDto) -> Unit,
) {
    // The sheet is capped at 620dp tall. The member list inside takes whatever space remains and
    // scrolls.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MembersHeading(mode, model.onlineCount, model.totalCount)

        if (mode == MemberSheetMode.MEMBERS) {
            Button(onClick = onInvite, modifier = Modifier.fillMaxWidth()) { Text("邀请成员") }
            // Join requests are offered only when the loaded role is owner or admin. While
            // loading, the role is null and the button is hidden.
            if (model.currentUserRole == "owner" || model.currentUserRole == "admin") {
                TextButton(onClick = onJoinRequests, modifier = Modifier.fillMaxWidth()) { Text("处理加入申请") }
            }
            // The caller's own row comes first and is always marked online. Its name falls back
            // from the loaded member entry to the passed name, then to a fixed label. The current
            // user is filtered out of the list below, so this is their only row.
            MemberRow(
                name = model.currentMember?.let { IdentityDisplay.memberDisplayName(it) } ?: currentUserName ?: "当前账号",
                detail = if (isSpeaking) "我正在讲话" else "在线",
                selected = isSpeaking,
                online = true,
            )
        }

        MembersStateBody(
            mode = mode,
            currentUserName = currentUserName,
            currentSpeakerName = currentSpeakerName,
            currentUserId = currentUserId,
            model = model,
            dialogs = dialogs,
            onInvite = onInvite,
            onDirectCall = onDirectCall,
        )

        // The footer note changes with the mode, after the list and before the close button.
        Text(
            if (mode == MemberSheetMode.MEMBERS) {
                "成员操作在当前频道内完成，不会断开对讲。"
            } else {
                "发起单呼前仍会继续守听当前频道。"
            },
            color = AppColors.dark.textSecondary,
            fontSize = 12.sp,
        )
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
    }
}

@Composable
private fun MembersHeading(
    mode: MemberSheetMode,
    onlineCount: Int,
    totalCount: Int,
) {
    Text(
        if (mode == MemberSheetMode.MEMBERS) "成员" else "选择单呼对象",
        color = AppColors.dark.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
    // In members mode this shows the resolved counts, for example "3/5 在线", in the monospace font.
    // Picker mode shows a fixed hint in the UI font.
    Text(
        if (mode == MemberSheetMode.MEMBERS) "$onlineCount/$totalCount 在线" else "选择在线成员发起私密对讲",
        color = AppColors.dark.accentSecondary,
        fontSize = 12.sp,
        fontFamily = if (mode == MemberSheetMode.MEMBERS) AppFontFamily.mono else AppFontFamily.ui,
    )
}

@Composable
private fun ColumnScope.MembersStateBody(
    mode: MemberSheetMode,
    currentUserName: String?,
    currentSpeakerName: String?,
    currentUserId: String?,
    model: MembersModel,
    dialogs: MembersDialogState,
    onInvite: () -> Unit,
    onDirectCall: (GroupMemberDto) -> Unit,
) {
    // The ColumnScope receiver is passed through so MembersSuccess can give its list a weight
    // within the sheet's column.
    when (val state = model.state) {
        MembersUiState.Loading -> Text("成员加载中…", color = AppColors.dark.textSecondary, fontSize = 12.sp)
        is MembersUiState.Error -> Text(state.message, color = AppColors.dark.statusError, fontSize = 12.sp)
        is MembersUiState.Success -> MembersSuccess(
            mode = mode,
            currentUserName = currentUserName,
            currentSpeakerName = currentSpeakerName,
            currentUserId = currentUserId,
            model = model,
            dialogs = dialogs,
            onInvite = onInvite,
            onDirectCall = onDirectCall,
        )
    }
}

@Composable
private fun ColumnScope.MembersSuccess(
    mode: MemberSheetMode,
    currentUserName: String?,
    currentSpeakerName: String?,
    currentUserId: String?,
    model: MembersModel,
    dialogs: MembersDialogState,
    onInvite: () -> Unit,
    onDirectCall: (GroupMemberDto) -> Unit,
) {
    // The notice is coloured with the accent when it contains either failure substring, and green
    // otherwise.
    model.success?.directCallNotice?.let {
        Text(it, color = if (it.contains("暂不可用") || it.contains("失败")) AppColors.dark.accent else Color(0xFF25D366), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    // The current user is removed both by id and by IsSameDisplayMember against currentUserName.
    // In picker mode, only members who can be direct-called remain.
    val filtered = model.members
        .filter { it.userId != currentUserId && !IsSameDisplayMember(it, currentUserName) }
        .filter { member ->
            mode == MemberSheetMode.MEMBERS ||
                ResolveMemberActionPermissions(currentUserId, model.currentUserRole, model.directCallPolicy, member).canDirectCall
        }

    // weight(1f, false) lets the list shrink to leave room for the footer and close button without
    // forcing it to fill the column.
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f, false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Current speakers come first, then online members, then everyone else. Within each group,
        // rows are ordered by display name.
        filtered
            .sortedWith(compareByDescending<GroupMemberDto> { it.currentSpeaker }.thenByDescending { it.presence == "online" }.thenBy { IdentityDisplay.memberDisplayName(it) })
            .forEach { member ->
                SelectableMemberRow(mode, member, currentSpeakerName, currentUserId, model, dialogs, onDirectCall)
            }
    }
    // The placeholder appears below the empty list column only when filtering leaves no one.
    if (filtered.isEmpty()) {
        EmptyMembers(mode, currentSpeakerName, model.directCallUnavailableText, onInvite)
    }
}

@Composable
private fun SelectableMemberRow(
    mode: MemberSheetMode,
    member: GroupMemberDto,
    currentSpeakerName: String?,
    currentUserId: String?,
    model: MembersModel,
    dialogs: MembersDialogState,
    onDirectCall: (GroupMemberDto) -> Unit,
) {
    // A member counts as speaking if the flag is set or if their displayName equals the passed
    // speaker name.
    val speaking = member.currentSpeaker || member.displayName == currentSpeakerName
    val permissions = ResolveMemberActionPermissions(currentUserId, model.currentUserRole, model.directCallPolicy, member)
    // While speaking, the detail line shows only the speaking text. Otherwise it joins role label,
    // permission hint and remark like the action dialog does. A speaking member is shown online
    // even if their presence is not online.
    MemberRow(
        name = IdentityDisplay.memberDisplayName(member),
        detail = if (speaking) "正在讲话" else listOfNotNull(IdentityDisplay.roleLabel(member.role), permissions.rowHint, member.remark?.takeIf { it.isNotBlank() }?.let { "备注 $it" }).joinToString(" · "),
        selected = speaking,
        online = member.presence == "online" || speaking,
        trailingText = if (mode == MemberSheetMode.DIRECT_CALL_PICKER) "呼叫" else null,
        onClick = when {
            // In picker mode, every listed member already passed the canDirectCall filter, so this
            // branch handles all picker clicks. The selection branch applies only in members mode.
            // With neither branch, onClick is null.
            mode == MemberSheetMode.DIRECT_CALL_PICKER && permissions.canDirectCall -> { { onDirectCall(member) } }
            permissions.canOpen -> { { dialogs.selectedMember = member } }
            else -> null
        },
    )
}

@Composable
private fun EmptyMembers(
    mode: MemberSheetMode,
    currentSpeakerName: String?,
    directCallUnavailableText: String,
    onInvite: () -> Unit,
) {
    // In members mode, when no one else is listed but a speaker name is known, a row for that
    // speaker is shown instead of the empty text.
    if (mode == MemberSheetMode.MEMBERS && currentSpeakerName != null) {
        MemberRow(currentSpeakerName, "正在讲话", selected = true, online = true)
    } else {
        // Picker mode explains why no one can be called, using the resolved reason, and offers an
        // invite button. Members mode shows only the no-other-members text.
        Text(if (mode == MemberSheetMode.DIRECT_CALL_PICKER) directCallUnavailableText else "当前没有其他成员", color = AppColors.dark.textSecondary, fontSize = 12.sp)
        if (mode == MemberSheetMode.DIRECT_CALL_PICKER) {
            TextButton(onClick = onInvite, modifier = Modifier.fillMaxWidth()) { Text("邀请成员") }
        }
    }
}
