/*
 * Shows one channel's details and, for its managers, a form to edit its settings, driven by
 * GroupDetailViewModel. Entering the screen, or a change of groupId, triggers vm.load; the screen
 * then collects the view model's state and one-shot event flows. The error and saved messages are
 * shown as toasts and then consumed, and a completed lifecycle event is consumed and then leads
 * away from the screen. Edits to the form live in local state keyed by the group id and reach the
 * view model only when the user presses save, together with flags that say which policies changed.
 * Leaving or dissolving the channel first sets a pending action, which opens a confirmation
 * dialog, and only confirming that dialog calls the view model.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.ui.components.AppSwitch
import com.quatatro.ptt.ui.components.Button
import com.quatatro.ptt.ui.components.ButtonSize
import com.quatatro.ptt.ui.components.ButtonVariant
import com.quatatro.ptt.ui.components.LocalToast
import com.quatatro.ptt.ui.components.TextField
import com.quatatro.ptt.vm.GroupDetailUiState
import com.quatatro.ptt.vm.GroupDetailViewModel
import kotlinx.coroutines.launch

@Composable
fun GroupDetailScreen(
    groupId: String,
    onBack: () -> Unit,
    onPttClick: (String) -> Unit,
    onEditGroup: (String) -> Unit,
    onMembersClick: (String) -> Unit,
    onJoinRequestsClick: (String) -> Unit,
    onLifecycleCompleted: () -> Unit = onBack,
    vm: GroupDetailViewModel = hiltViewModel(),
) {
    // Keyed on groupId, so a new id reloads the screen, while recomposing with the same id does
    // not.
    LaunchedEffect(groupId) { vm.load(groupId) }
    val state by vm.state.collectAsState()
    val currentUserId by vm.currentUserId.collectAsState()
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val leaveError by vm.leaveError.collectAsState()
    val settingsSaved by vm.settingsSaved.collectAsState()
    val lifecycleCompleted by vm.lifecycleCompleted.collectAsState()
    var pendingDangerAction by remember { mutableStateOf<PendingDangerAction?>(null) }

    // The toast and the consume call run in the screen-wide scope rather than in this effect's own
    // coroutine. A change of leaveError restarts this effect, and that restart then cannot cancel
    // the show-then-consume pair halfway through.
    LaunchedEffect(leaveError) {
        leaveError?.let { message ->
            scope.launch {
                toast.show(message)
                vm.consumeLeaveError()
            }
        }
    }

    // Same show-then-consume pattern as the leave error above, applied to the message produced
    // after the settings are saved.
    LaunchedEffect(settingsSaved) {
        settingsSaved?.let { message ->
            scope.launch {
                toast.show(message)
                vm.consumeSettingsSaved()
            }
        }
    }

    LaunchedEffect(lifecycleCompleted) {
        // The event is consumed before the callback runs, so a recomposition that still sees true
        // cannot call onLifecycleCompleted a second time.
        if (lifecycleCompleted) {
            vm.consumeLifecycleCompleted()
            onLifecycleCompleted()
        }
    }

    val success = state as? GroupDetailUiState.Success
    // Null while the state is not Success, or when the current user is missing from the member
    // list.
    val currentMember = success?.data?.members?.find { it.userId == currentUserId }
    val ownerId = success?.data?.group?.ownerId
    // The user counts as owner through either the member role or the group's ownerId. The null
    // check on currentUserId matters: if both currentUserId and ownerId were null, the bare
    // comparison would be true and would grant owner rights.
    val isOwner = currentMember?.role == "owner" || (currentUserId != null && ownerId == currentUserId)
    // Owners are always managers. Managers see the join-requests entry and the settings form.
    val isManager = isOwner || currentMember?.role == "admin"
    // The title falls back to a fixed label until a Success state supplies the real name.
    val groupName = success?.data?.group?.name ?: "频道详情"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .testTag("b093-channel-detail-shell"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = Color(0xFFFFF8ED))
            }
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = groupName,
                    color = Color(0xFFFFF8ED),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Public or private type and the member count appear only once the data is loaded.
                // Until then, a plain subtitle takes their place.
                if (success != null) {
                    val groupType = if (success.data.group.isPublic) "公开频道" else "私密频道"
                    ChannelHeaderMeta(
                        groupType = groupType,
                        memberCount = success.data.members.size,
                    )
                } else {
                    Text("频道设置", color = Color(0xFFAAA197), fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        when (val s = state) {
            is GroupDetailUiState.Loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFFFF9D24))
                }
            }
            is GroupDetailUiState.Error -> {
                Text(
                    text = s.message,
                    modifier = Modifier.padding(16.dp),
                    color = Color(0xFFF04438),
                )
            }
            is GroupDetailUiState.Success -> {
                val group = s.data.group
                // Each editable field is remembered with group.id as the key. Edits therefore
                // survive recomposition and state refreshes for the same group, and they reset to
                // the loaded values only when the group id changes. A reload that changes values
                // on the server for the same id does not overwrite edits already made here.
                val nameState = remember(group.id) { mutableStateOf(group.name) }
                val publicState = remember(group.id) { mutableStateOf(group.isPublic) }
                val transmitLimitState = remember(group.id) {
                    mutableStateOf(group.transmitProtectionSeconds)
                }
                val emergencyEnabledState = remember(group.id) {
                    mutableStateOf(group.emergencyEnabled)
                }
                val emergencyMaxState = remember(group.id) {
                    mutableStateOf(group.emergencyMaxSeconds)
                }
                val joinPolicyState = remember(group.id) {
                    mutableStateOf(group.joinPolicy)
                }
                val directCallPolicyState = remember(group.id) {
                    mutableStateOf(group.directCallPolicy)
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Navigation uses the groupId parameter, not group.id from the loaded data.
                    DetailAction("进入频道") { onPttClick(groupId) }
                    DetailAction("成员") { onMembersClick(groupId) }
                    if (isManager) DetailAction("加入申请") { onJoinRequestsClick(groupId) }
                    // Every member can leave, but only the owner is offered dissolve. Both rows
                    // only set pendingDangerAction, and the dialog at the end of the screen does
                    // the real work.
                    DetailAction("退出频道", selected = true) { pendingDangerAction = PendingDangerAction.LEAVE_CHANNEL }
                    if (isOwner) DetailAction("解散频道", selected = true) { pendingDangerAction = PendingDangerAction.DISSOLVE_CHANNEL }
                }
                Spacer(Modifier.height(12.dp))

                if (isManager) {
                    // weight(1f) makes this column take the remaining height and scroll inside it,
                    // so the save and back buttons below stay visible however long the panel is.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The panel is stateless: it gets the current draft values and writes
                        // changes back through these lambdas into the remembered states.
                        ChannelManagementPanel(
                            name = nameState.value,
                            isPublic = publicState.value,
                            transmitSeconds = transmitLimitState.value,
                            emergencyEnabled = emergencyEnabledState.value,
                            emergencyMaxSeconds = emergencyMaxState.value,
                            joinPolicy = joinPolicyState.value,
                            directCallPolicy = directCallPolicyState.value,
                            onNameChange = { value -> nameState.value = value.take(100) },
                            onPublicChange = { value -> publicState.value = value },
                            onTransmitChange = { transmitLimitState.value = it },
                            onEmergencyChange = { enabled, seconds ->
                                emergencyEnabledState.value = enabled
                                emergencyMaxState.value = seconds
                            },
                            onJoinPolicyChange = { policy ->
                                joinPolicyState.value = policy
                            },
                            onDirectCallChange = { policy ->
                                directCallPolicyState.value = policy
                            },
                        )
                        Spacer(Modifier.height(12.dp))
                    }

                    // Save is disabled when the trimmed name is empty. For example, "   " trims to
                    // "" and disables the button.
                    val canSave = nameState.value.trim().isNotBlank()
                    // Name, visibility and transmit protection are sent as they are. The
                    // emergency, join and direct-call policies are also sent with a changed flag
                    // that compares the draft with the group as loaded. For example, if the group
                    // was loaded as disabled with 60 and the user picks 60 seconds, enabled
                    // differs and emergencyPolicyChanged is true. Changing only the limit from 60
                    // to 120 also gives true.
                    ChannelManagementActions(
                        enabled = canSave,
                        onSave = {
                            vm.updateChannelSettings(
                                groupId = groupId,
                                name = nameState.value.trim(),
                                isPublic = publicState.value,
                                transmitProtectionSeconds = transmitLimitState.value,
                                emergencyEnabled = emergencyEnabledState.value,
                                emergencyMaxSeconds = emergencyMaxState.value,
                                emergencyPolicyChanged = emergencyEnabledState.value != group.emergencyEnabled ||
                                    emergencyMaxState.value != group.emergencyMaxSeconds,
                                joinPolicy = joinPolicyState.value,
                                joinPolicyChanged = joinPolicyState.value != group.joinPolicy,
                                directCallPolicy = directCallPolicyState.value,
                                directCallPolicyChanged = directCallPolicyState.value != group.directCallPolicy,
                            )
                        },
                        onCancel = onBack,
                    )
                } else {
                    // Members who are not managers get this notice in place of the form, with no
                    // editable fields.
                    Text(
                        text = "只有频道主或管理员可以修改频道设置。",
                        modifier = Modifier.padding(16.dp),
                        color = Color(0xFFAAA197),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }

    // The same confirmation the room asks for before leaving or dissolving.
    pendingDangerAction?.let { action ->
        DangerActionConfirmDialog(
            action = action,
            onConfirm = {
                if (action == PendingDangerAction.DISSOLVE_CHANNEL) vm.dissolveGroup(groupId) else vm.leaveGroup(groupId)
                pendingDangerAction = null
            },
            onDismiss = { pendingDangerAction = null },
        )
    }
}

/**
 * Joins the channel type and the member count into one subtitle line, for example "公开频道 · 成员 5".
 */
@Composable
private fun ChannelHeaderMeta(groupType: String, memberCount: Int) {
    Text(
        text = "$groupType · 成员 $memberCount",
        color = Color(0xFFAAA197),
        fontSize = 12.sp,
    )
}

/**
 * Lays out the settings form from values passed in and reports each change through its callback,
 * holding no state of its own. The name is capped at 100 characters by the caller, not here.
 */
@Composable
private fun ChannelManagementPanel(
    name: String,
    isPublic: Boolean,
    transmitSeconds: Int?,
    emergencyEnabled: Boolean,
    emergencyMaxSeconds: Int,
    joinPolicy: String,
    directCallPolicy: String,
    onNameChange: (String) -> Unit,
    onPublicChange: (Boolean) -> Unit,
    onTransmitChange: (Int?) -> Unit,
    onEmergencyChange: (Boolean, Int) -> Unit,
    onJoinPolicyChange: (String) -> Unit,
    onDirectCallChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("频道设置", color = Color(0xFFFFF8ED), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The name length cap lives in onNameChange above. For example, a pasted 120-character
        // name keeps its first 100 characters.
        TextField(
            value = name,
            onValueChange = onNameChange,
            label = "频道名称",
            placeholder = "如 夜班车队、机场接送、调度中心",
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x0FFFFFFF), RoundedCornerShape(10.dp))
                .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("公开频道", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = if (isPublic) "可被搜索发现" else "不可搜索，仅凭频道码或邀请加入",
                    color = Color(0xFFAAA197),
                    fontSize = 11.sp,
                )
            }
            AppSwitch(checked = isPublic, onCheckedChange = onPublicChange)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x0FFFFFFF), RoundedCornerShape(10.dp))
                .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("加入需审批", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = if (joinPolicy == "approval") "新成员加入前需频道主或管理员同意" else "新成员可直接加入频道",
                    color = Color(0xFFAAA197),
                    fontSize = 11.sp,
                )
            }
            // The switch maps the policy string to a boolean and back: checked is true only for
            // "approval", and toggling writes "approval" or "open". Any other stored value shows
            // as unchecked with the open description, and a toggle turns it into one of these two
            // values.
            AppSwitch(
                checked = joinPolicy == "approval",
                onCheckedChange = { checked ->
                    onJoinPolicyChange(if (checked) "approval" else "open")
                },
            )
        }
        // A stored policy that matches none of the three values leaves no chip highlighted until
        // the user picks one.
        StringChoiceGroup(
            title = "单呼权限",
            description = "控制谁可以发起私密对讲。",
            options = listOf("关闭单呼" to "disabled", "管理可呼" to "admins_only", "成员可呼" to "all_members"),
            selected = directCallPolicy,
            onSelect = onDirectCallChange,
        )
        // null stands for transmit protection being off. A stored value other than null, 60 or
        // 120, such as 90, highlights no chip.
        ManagementChoiceGroup(
            title = "发射保护",
            description = "限制单次讲话时长，避免误触或长时间占麦。",
            options = listOf("关闭" to null, "60 秒" to 60, "120 秒" to 120),
            selected = transmitSeconds,
            onSelect = onTransmitChange,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("SOS 紧急报警", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("自建频道可开启紧急报警，超时会自动结束。", color = Color(0xFFAAA197), fontSize = 11.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Turning the alarm off also resets the maximum to 60. A later comparison with a
                // group that was stored as off with another maximum will therefore report a
                // change.
                ManagementChoice(
                    label = "关闭",
                    selected = !emergencyEnabled,
                    modifier = Modifier.weight(1f),
                ) {
                    onEmergencyChange(false, 60)
                }
                // A chip is highlighted only when the alarm is enabled and the maximum matches
                // exactly. An enabled group with some other maximum shows no chip as selected.
                ManagementChoice(
                    label = "60 秒",
                    selected = emergencyEnabled && emergencyMaxSeconds == 60,
                    modifier = Modifier.weight(1f),
                ) {
                    onEmergencyChange(true, 60)
                }
                ManagementChoice(
                    label = "120 秒",
                    selected = emergencyEnabled && emergencyMaxSeconds == 120,
                    modifier = Modifier.weight(1f),
                ) {
                    onEmergencyChange(true, 120)
                }
            }
        }
    }
}

/**
 * Renders a titled row of chips that share the width equally, one chip per label and value pair. A
 * chip is highlighted when its value equals selected, and clicking a chip reports its value, even
 * if that chip is already selected.
 */
@Composable
private fun StringChoiceGroup(
    title: String,
    description: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(description, color = Color(0xFFAAA197), fontSize = 11.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { (label, value) ->
                ManagementChoice(
                    label = label,
                    selected = selected == value,
                    modifier = Modifier.weight(1f),
                ) {
                    onSelect(value)
                }
            }
        }
    }
}

/**
 * This has the same layout as StringChoiceGroup, but it is typed Int? so that null can stand
 * for an "off" option.
 */
@Composable
private fun ManagementChoiceGroup(
    title: String,
    description: String,
    options: List<Pair<String, Int?>>,
    selected: Int?,
    onSelect: (Int?) -> Unit,
) {
    // Selection uses ==, so a null selected value highlights the option whose value is null.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(description, color = Color(0xFFAAA197), fontSize = 11.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { (label, value) ->
                ManagementChoice(
                    label = label,
                    selected = selected == value,
                    modifier = Modifier.weight(1f),
                ) {
                    onSelect(value)
                }
            }
        }
    }
}

/**
 * A single selectable chip. The selected flag only changes its colours and font weight. clickable
 * comes before padding in the modifier chain, so taps on the padded area also trigger onClick.
 */
@Composable
private fun ManagementChoice(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .background(
                color = if (selected) Color(0x18FF9D24) else Color(0x0FFFFFFF),
                shape = RoundedCornerShape(8.dp),
            )
            .border(
                1.dp,
                if (selected) Color(0x66FF9D24) else Color(0x1FFFFFFF),
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (selected) Color(0xFFFFC464) else Color(0xFFAAA197),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * The save button follows enabled, while the back button is always enabled and calls onCancel.
 */
@Composable
private fun ChannelManagementActions(
    enabled: Boolean,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = onSave,
            modifier = Modifier.weight(1f),
            variant = ButtonVariant.Primary,
            size = ButtonSize.Md,
            enabled = enabled,
            text = "保存设置",
        )
        Button(
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Md,
            text = "返回",
        )
    }
}

/**
 * A full-width navigation row. Here selected means danger styling in red and is used for the leave
 * and dissolve rows; it is not a selection state.
 */
@Composable
private fun DetailAction(
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) Color(0x18F04438) else Color(0x0FFFFFFF),
                shape = RoundedCornerShape(8.dp),
            )
            .border(1.dp, if (selected) Color(0x55F04438) else Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) Color(0xFFFFD9D5) else Color(0xFFFFF8ED),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("›", color = if (selected) Color(0xFFF04438) else Color(0xFFFF9D24), fontSize = 18.sp)
    }
}
