/*
 * Shows the members of one group and lets the current user act on them through the view model.
 * Loading starts from a LaunchedEffect, and the view model's state flow picks what is drawn: a
 * spinner, an error message, or the member list. Tapping a row stores that member as the
 * selection, which opens an inline action sheet. Each action in the sheet clears the selection and
 * sets one pending value, and that value opens a confirmation dialog. Confirming calls the
 * matching view-model method, and both confirming and dismissing reset the pending value. All of
 * this UI state lives in remembered variables local to MembersPage.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.vm.MembersUiState
import com.quatatro.ptt.vm.MembersViewModel

/**
 * Screen entry point. onPrimaryAction defaults to onBack, so the bottom "返回" button and the header
 * arrow do the same thing unless a caller overrides it. onMemberClick is used only for the
 * direct-call action, not for taps on rows.
 */
@Composable
fun MembersPage(
    groupId: String,
    onBack: () -> Unit,
    onPrimaryAction: () -> Unit = onBack,
    onJoinRequests: (String) -> Unit = {},
    vm: MembersViewModel = hiltViewModel(),
    onMemberClick: (GroupMemberDto) -> Unit = {},
) {
    // Keyed on groupId, so vm.load runs once when the screen appears and again only when groupId
    // changes, not on every recomposition.
    LaunchedEffect(groupId) { vm.load(groupId) }
    val state by vm.state.collectAsState()
    // Used to find the viewer's own role in the loaded list and to mark the viewer's own row with
    // "我".
    val currentUserId by vm.currentUserId.collectAsState()
    // A non-null value both opens the remark dialog and names the member being edited. remarkText
    // is the edit buffer and is refilled from the target's current remark each time the dialog is
    // opened from the action sheet.
    var remarkTargetUserId by remember { mutableStateOf<String?>(null) }
    var remarkText by remember { mutableStateOf("") }
    // selectedMember drives the inline action sheet. Each of the three pending values below opens
    // its own confirmation dialog while it is non-null.
    var selectedMember by remember { mutableStateOf<GroupMemberDto?>(null) }
    var pendingRemoveMember by remember { mutableStateOf<GroupMemberDto?>(null) }
    var pendingRoleChange by remember { mutableStateOf<GroupMemberDto?>(null) }
    var pendingOwnerTransfer by remember { mutableStateOf<GroupMemberDto?>(null) }
    var showQr by remember { mutableStateOf(false) }

    // group exists only in the Success state. While loading or on error, the QR dialog stays
    // hidden even if showQr is true, and it comes back once Success returns.
    val group = (state as? MembersUiState.Success)?.group
    if (showQr && group != null) {
        // A missing invite code is passed as an empty string. Closing the dialog only resets
        // showQr.
        QrShareDialog(groupId, group.name, group.inviteCode ?: "", { showQr = false })
    }

    if (remarkTargetUserId != null) {
        // Save trims the text and sends null when nothing is left, so saving only whitespace has
        // the same effect as "清除". For example, "  Bob " is saved as "Bob" and "   " is saved as
        // null. Because the 64-character cap is applied while typing, before the trim, the saved
        // value can be shorter than 64 characters.
        AlertDialog(
            onDismissRequest = { remarkTargetUserId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = remarkTargetUserId ?: return@TextButton
                        val trimmed = remarkText.trim()
                        vm.updateRemark(
                            groupId,
                            target,
                            if (trimmed.isBlank()) null else trimmed,
                        )
                        remarkTargetUserId = null
                    },
                ) { Text("保存") }
            },
            dismissButton = {
                Row {
                    // Clears the remark entirely
                    TextButton(
                        onClick = {
                            val target = remarkTargetUserId ?: return@TextButton
                            vm.updateRemark(groupId, target, null)
                            remarkTargetUserId = null
                        },
                    ) { Text("清除") }
                    // Cancel closes the dialog without calling the view model. The text typed so
                    // far is dropped the next time the dialog is opened, because onRemark reseeds
                    // remarkText.
                    TextButton(onClick = { remarkTargetUserId = null }) { Text("取消") }
                }
            },
            title = { Text("备注") },
            text = {
                OutlinedTextField(
                    value = remarkText,
                    onValueChange = { remarkText = it.take(64) },
                    label = { Text("备注") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color(0xFFFFF8ED),
                        unfocusedTextColor = Color(0xFFFFF8ED),
                        focusedContainerColor = Color(0xFF121212),
                        unfocusedContainerColor = Color(0xFF121212),
                        cursorColor = Color(0xFFFF9D24),
                        focusedIndicatorColor = Color(0xFFFF9D24),
                        unfocusedIndicatorColor = Color(0xFF403A35),
                        focusedLabelColor = Color(0xFFFF9D24),
                        unfocusedLabelColor = Color(0xFFAAA197),
                    ),
                )
            },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197),
        )
    }

    // Confirmation for removing a member. The text falls back to "该成员" when the display name is
    // null or blank. The pending value is cleared on confirm and on dismiss, so the dialog shows
    // only once for each request.
    pendingRemoveMember?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingRemoveMember = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.removeMember(groupId, pending.userId)
                        pendingRemoveMember = null
                    },
                ) { Text("移出") }
            },
            dismissButton = { TextButton(onClick = { pendingRemoveMember = null }) { Text("取消") } },
            title = { Text("移出成员") },
            text = {
                Text("将「${pending.displayName?.takeIf(String::isNotBlank) ?: "该成员"}」移出频道。对方需要重新通过频道码或邀请链接加入。")
            },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197),
        )
    }

    // The role is toggled: "admin" becomes "member", and any other role becomes "admin". For
    // example, a target with role "member" gets nextRole "admin" and the label "设为管理员".
    pendingRoleChange?.let { target ->
        val nextRole = if (target.role == "admin") "member" else "admin"
        // The same label is used for the confirm button and inside the body text. It matches the
        // label the action sheet computed from the same role check.
        val actionText = if (nextRole == "admin") "设为管理员" else "取消管理员"
        AlertDialog(
            onDismissRequest = { pendingRoleChange = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.changeRole(groupId, target.userId, nextRole)
                        pendingRoleChange = null
                    },
                ) { Text(actionText) }
            },
            dismissButton = { TextButton(onClick = { pendingRoleChange = null }) { Text("取消") } },
            title = { Text("变更权限") },
            text = { Text("将「${target.displayName?.takeIf(String::isNotBlank) ?: "该成员"}」$actionText。权限变更后，对方可执行对应的频道管理操作。") },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197),
        )
    }

    // Confirmation for transferring ownership. Only the target's userId is sent, and whatever the
    // view model does next updates the list through state.
    pendingOwnerTransfer?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingOwnerTransfer = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.transferOwner(groupId, target.userId)
                        pendingOwnerTransfer = null
                    },
                ) { Text("转让") }
            },
            dismissButton = { TextButton(onClick = { pendingOwnerTransfer = null }) { Text("取消") } },
            title = { Text("转让频道主") },
            text = {
                Text(
                    "将频道主转让给「${target.displayName?.takeIf(String::isNotBlank) ?: "该成员"}」。转让后，对方将拥有解散频道和管理成员的权限，当前账号将变为管理员或普通成员。",
                )
            },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197),
        )
    }

    // Outer shell of the screen. The test tag lets UI tests find it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .padding(16.dp, 18.dp)
            .testTag("b093-members-shell"),
    ) {
        // Header row. The weighted column takes the width left over after the back button.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹") }
            Column(modifier = Modifier.weight(1f)) {
                Text("成员", color = Color(0xFFFFF8ED), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("在线状态、讲话状态与管理员身份", color = Color(0xFFAAA197), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        Box(modifier = Modifier.fillMaxSize()) {
            // Captured into current so that the Success and Error branches can read their fields
            // through a smart cast.
            when (val current = state) {
                is MembersUiState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFFFF9D24),
                )
                is MembersUiState.Error -> Text(current.message, modifier = Modifier.padding(16.dp), color = Color(0xFFF04438))
                is MembersUiState.Success -> {
                    // The viewer's role is looked up in the loaded list. If currentUserId is null
                    // or is not in the list, role is null and isAdmin is false, which hides the
                    // admin entry point.
                    val role = current.members.firstOrNull { it.userId == currentUserId }?.role
                    val isAdmin = role == "owner" || role == "admin"
                    Column(modifier = Modifier.fillMaxSize()) {
                        Button(onClick = { showQr = true }, modifier = Modifier.fillMaxWidth()) {
                            Text("分享二维码")
                        }
                        Spacer(Modifier.height(8.dp))
                        // The join-requests entry is shown only to owners and admins. It passes
                        // groupId on to the caller.
                        if (isAdmin) {
                            JoinRequestsEntry {
                                onJoinRequests(groupId)
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        // The action sheet is drawn inline above the list, not as a modal. Every
                        // callback except a confirmed action also clears selectedMember, so
                        // choosing anything closes the sheet. Permissions are worked out from the
                        // viewer's id and role, the group's direct-call policy, and the selected
                        // member.
                        selectedMember?.let { target ->
                            MemberActionSheet(
                                dto = target,
                                permissions = ResolveMemberActionPermissions(
                                    currentUserId,
                                    role,
                                    current.group?.directCallPolicy,
                                    target,
                                ),
                                onDirectCall = {
                                    onMemberClick(target); selectedMember = null },
                                onChangeRole = { pendingRoleChange = target; selectedMember = null },
                                onRemark = {
                                    remarkTargetUserId = target.userId
                                    remarkText = target.remark.orEmpty()
                                    selectedMember = null
                                },
                                onRemove = { pendingRemoveMember = target; selectedMember = null },
                                onTransferOwner = { pendingOwnerTransfer = target; selectedMember = null },
                                onClose = { selectedMember = null },
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        current.directCallNotice?.let { notice ->
                            // Notices about unavailable or failed direct calls are highlighted as warnings
                            val warning = notice.contains("暂不可用") || notice.contains("失败")
                            // Warnings use an orange tint, and any other notice uses green. The
                            // check is a plain substring match on the notice text.
                            Text(
                                notice,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (warning) Color(0x18FF9D24) else Color(0x1425D366),
                                        RoundedCornerShape(8.dp),
                                    )
                                    .padding(12.dp, 8.dp),
                                color = if (warning) Color(0xFFFF9D24) else Color(0xFF25D366),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // weight(1f) lets the list take only the space left, so the return button
                        // below it stays on screen. Rows are keyed by userId, so every member in
                        // the list needs a distinct userId. Each row shows the role as its
                        // subtitle and "我" only on the viewer's own row. Every row is clickable
                        // and has no notice.
                        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(current.members, key = { it.userId }) { member ->
                                MembersPageRow(
                                    name = member.displayName,
                                    selected = selectedMember?.userId == member.userId,
                                    isOwner = member.role == "owner",
                                    subtitle = member.role,
                                    statusText = if (member.userId == currentUserId) "我" else "",
                                    statusColor = Color(0xFFFFF8ED),
                                    enabled = true,
                                    notice = null,
                                    onClick = { selectedMember = member },
                                    remark = member.remark,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // By default this runs the same callback as the header's back button.
                        Button(onClick = onPrimaryAction, modifier = Modifier.fillMaxWidth()) {
                            Text("返回")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A tappable banner that leads to pending join requests. The whole row is the click target, and
 * the padding is applied after clickable so the padded area responds to taps too.
 */
@Composable
private fun JoinRequestsEntry(
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x12FF9D24), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x33FF9D24), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(14.dp, 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("待处理加入申请", color = Color(0xFFFFF8ED), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("同意或拒绝想加入频道的新成员", color = Color(0xFFAAA197), fontSize = 12.sp)
        }
        Text("›", color = Color(0xFFFF9D24), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One member row. enabled turns clicks on or off. A non-null notice adds a highlighted line under
 * the main row. selected and isOwner are accepted but do not change what is drawn.
 */
@Composable
private fun MembersPageRow(
    name: String,
    selected: Boolean,
    isOwner: Boolean,
    subtitle: String?,
    statusText: String,
    statusColor: Color,
    enabled: Boolean,
    notice: String?,
    onClick: () -> Unit,
    remark: String?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp, 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(Color(0x22FF9D24), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Avatar letter. take(1) keeps the first character and gives an empty string for
                // an empty name, which leaves the badge blank.
                Text(name.take(1), color = Color(0xFFFF9D24), fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(name, color = Color(0xFFFFF8ED), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Joins the role and a non-blank remark with " · ". For example, subtitle "admin"
                // with remark "Bob" gives "admin · 备注 Bob". A null subtitle with a blank remark
                // gives an empty line.
                Text(
                    listOfNotNull(
                        subtitle,
                        remark?.takeIf { it.isNotBlank() }?.let { "备注 $it" },
                    ).joinToString(" · "),
                    color = Color(0xFFAAA197),
                    fontSize = 12.sp,
                )
            }
            Text(
                statusText,
                color = statusColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The spacer and text are added only for a non-null notice. An empty string still adds the
        // gap.
        if (notice != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                notice,
                color = Color(0xFFFFC464),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Action panel for the selected member. Buttons are placed in pairs in shared rows, and a row is
 * drawn only if at least one button in it is allowed. Buttons share the width through weight, so a
 * single allowed button fills its row. The display name falls back to "成员" when it is null or
 * blank.
 */
@Composable
private fun MemberActionSheet(
    dto: GroupMemberDto,
    permissions: MemberActionPermissions,
    onDirectCall: () -> Unit,
    onChangeRole: () -> Unit,
    onRemark: () -> Unit,
    onRemove: () -> Unit,
    onTransferOwner: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x12FF9D24), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0x33FF9D24), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            dto.displayName?.takeIf(String::isNotBlank) ?: "成员",
            color = Color(0xFFFFF8ED),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("选择要执行的成员操作", color = Color(0xFFAAA197), fontSize = 12.sp)
        // Direct call and the role toggle share one row.
        if (permissions.canDirectCall || permissions.canChangeRole) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (permissions.canDirectCall) {
                    MemberActionButton("单呼", onDirectCall, Modifier.weight(1f))
                }
                if (permissions.canChangeRole) {
                    // The label follows the target's current role in the same way as the
                    // confirmation dialog: "admin" offers "取消管理员", and any other role offers
                    // "设为管理员".
                    MemberActionButton(
                        if (dto.role == "admin") "取消管理员" else "设为管理员",
                        onChangeRole,
                        Modifier.weight(1f),
                    )
                }
            }
        }
        // Remark and remove share the second row. Remove uses the red danger style.
        if (permissions.canRemark || permissions.canRemove) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (permissions.canRemark) {
                    MemberActionButton("备注", onRemark, Modifier.weight(1f))
                }
                if (permissions.canRemove) {
                    MemberActionButton("移出成员", onRemove, Modifier.weight(1f), danger = true)
                }
            }
        }
        // Ownership transfer gets its own full-width row in the danger style.
        if (permissions.canTransferOwner) {
            MemberActionButton("转让频道主", onTransferOwner, Modifier.fillMaxWidth(), danger = true)
        }
        // Close is always drawn, so the sheet can be dismissed even when no permission is granted.
        MemberActionButton("关闭", onClose, Modifier.fillMaxWidth())
    }
}

/**
 * A text button built from a Box. danger switches the background, border and text to red tints.
 */
@Composable
private fun MemberActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
) {
    // Background and border come before clickable, and the vertical padding comes after it, so the
    // padded area is inside the click target. The caller's modifier is applied first, which lets
    // weight or fillMaxWidth set the width.
    Box(
        modifier = modifier
            .background(
                if (danger) Color(0x18F04438) else Color(0x0FFFFFFF),
                RoundedCornerShape(8.dp),
            )
            .border(
                1.dp,
                if (danger) Color(0x55F04438) else Color(0x1FFFFFFF),
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (danger) Color(0xFFFFD9D5) else Color(0xFFFFF8ED),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
