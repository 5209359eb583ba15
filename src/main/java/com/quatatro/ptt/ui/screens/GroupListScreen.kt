/*
 * Shows the user's channel list and drives every create, join, invite-link and scan-confirm dialog
 * from state exposed by GroupListViewModel. The screen collects several view-model StateFlows and
 * keeps a few local flags, so each dialog appears or hides purely as that state changes; user
 * actions go back as view-model calls. Lists are refreshed on every resume and silently on a fixed
 * 15-second timer. Scan results, camera denial, launch notices and pending invites come in from
 * the caller and are turned into view-model calls or toasts. Helpers below build the header,
 * action cards, rows and presence counts.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quatatro.ptt.R
import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.ui.components.LocalToast
import com.quatatro.ptt.util.QrParseResult
import com.quatatro.ptt.vm.GroupListUiState
import com.quatatro.ptt.vm.GroupListViewModel
import com.quatatro.ptt.vm.InviteLinkConfirmState
import com.quatatro.ptt.vm.JoinTab
import com.quatatro.ptt.vm.ScanConfirmState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 频道列表页：频道入口、创建/加入流程，以及扫码、邀请链接与审批结果的弹窗。
 * 第一次使用指引以信息弹窗形式覆盖，不占用首屏。
 */
@Composable
fun GroupListScreen(
    onPttClick: (String) -> Unit,
    onGroupDetailClick: (String) -> Unit,
    onEditGroupClick: (String) -> Unit,
    onJoinSheetDismiss: () -> Unit = {},
    qrResultFlow: StateFlow<String?>? = null,
    cameraDenied: StateFlow<Boolean>? = null,
    launchNotice: String? = null,
    pendingInvite: PendingInvite? = null,
    onPendingInviteConsumed: () -> Unit = {},
    onAccountClick: () -> Unit = {},
    vm: GroupListViewModel = hiltViewModel(),
) {
    val ui by vm.state.collectAsState()
    val joinUi by vm.joinState.collectAsState()
    val joinScanConfirm by vm.scanConfirmState.collectAsState()
    val inviteLinkConfirm by vm.inviteLinkConfirmState.collectAsState()
    val approvalNotice by vm.approvalNotice.collectAsState()
    val presenceMap by vm.presenceMap.collectAsState()
    val currentUserId by vm.currentUserId.collectAsState()
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()

    var showCreateGroup by remember { mutableStateOf(false) }
    var showJoinSheet by remember { mutableStateOf(false) }
    var firstRunDismissed by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null unless the list has loaded; while it is null, the first-run guide and the list body
    // stay hidden.
    val groups = (ui as? GroupListUiState.Success)?.groups
    // Defaults to true when nothing has loaded, which keeps the first-run guide off.
    val hasPersonalGroups = groups?.let { HasPersonalChannels(it, currentUserId) } ?: true
    // The guide shows only for a loaded, non-empty list with no personal channels that the user
    // has not dismissed in this composition.
    val showFirstRun =
        groups != null &&
            groups.isNotEmpty() &&
            !hasPersonalGroups &&
            !firstRunDismissed

    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes and
    // removed on dispose; each ON_RESUME triggers a non-silent refresh.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs for as long as this screen stays composed and is cancelled with it. Each pass waits 15
    // seconds and then does a silent refresh, so the first timed refresh comes 15 seconds after
    // entry.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(GROUP_LIST_MEMBERSHIP_REFRESH_INTERVAL_MS)
            vm.refresh(silent = true)
        }
    }

    LaunchedEffect(launchNotice) {
        if (!launchNotice.isNullOrBlank()) {
            // Launched in the remembered scope rather than the effect's own scope, so a new
            // launchNotice restarting this effect does not cut short a toast that is already
            // showing.
            scope.launch { toast.show(launchNotice) }
        }
    }

    // Re-runs only when a different invite arrives. A null invite does nothing, and an unchanged
    // invite is not previewed again on recomposition.
    LaunchedEffect(pendingInvite) {
        val invite = pendingInvite ?: return@LaunchedEffect
        vm.previewInviteLink(invite)
    }

    LaunchedEffect(approvalNotice) {
        // Any new approval notice closes the join sheet so that the approval dialog below is not
        // stacked on top of it.
        if (approvalNotice != null) showJoinSheet = false
    }

    // With no flow from the caller, a remembered null state stands in, so the effect below returns
    // straight away.
    val qr by qrResultFlow?.collectAsState() ?: remember { mutableStateOf(null) }
    // The effect is keyed on the raw string, so a repeated identical scan result does not fire
    // again until the value changes. Strings that fail to parse are dropped silently.
    LaunchedEffect(qr) {
        val raw = qr ?: return@LaunchedEffect
        val result = parseSerializedQr(raw)
        if (result != null) vm.onQrScanned(result)
    }

    val camDenied by cameraDenied?.collectAsState() ?: remember { mutableStateOf(null) }
    LaunchedEffect(camDenied) {
        // Only a true value reacts; false and null leave the sheet alone. The user is sent to the
        // join-by-code tab as the fallback.
        if (camDenied == true) {
            showJoinSheet = true
            vm.selectTab(JoinTab.ByCode)
            scope.launch { toast.show("相机权限被拒绝，请输入频道码加入") }
        }
    }

    // Scan-confirm errors are surfaced as a toast.
    LaunchedEffect(joinScanConfirm) {
        if (joinScanConfirm !is ScanConfirmState.Error) return@LaunchedEffect
        scope.launch {
            // The value is cast again inside the launch because a delegated property cannot be
            // smart-cast; if the state has moved on, nothing is shown.
            val err = joinScanConfirm as? ScanConfirmState.Error ?: return@launch
            toast.show(err.message)
        }
    }

    // An unavailable invitation is consumed so it is not previewed again.
    LaunchedEffect(inviteLinkConfirm) {
        val err = inviteLinkConfirm as? InviteLinkConfirmState.Error ?: return@LaunchedEffect
        // This runs before the error dialog's buttons are pressed, which is why the unavailable
        // branch of that dialog does not consume the invite itself.
        if (err.invitationUnavailable) onPendingInviteConsumed()
    }

    val leaveError by vm.leaveError.collectAsState()
    LaunchedEffect(leaveError) {
        val msg = leaveError ?: return@LaunchedEffect
        // The error is cleared only after toast.show returns in the same coroutine, so a later
        // error with the same text still changes the key and shows again.
        scope.launch {
            toast.show(msg)
            vm.consumeLeaveError()
        }
    }

    // The header is always drawn; below it, loading and error states render nothing and only
    // Success shows a list or the empty card.
    Scaffold(
        containerColor = Color(0xFF070707),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            ChannelListHeader(
                onAccount = onAccountClick,
                onCreate = { showCreateGroup = true },
                onJoin = { showJoinSheet = true },
            )
            when (val state = ui) {
                is GroupListUiState.Success -> {
                    val list = state.groups
                    if (list.isEmpty()) {
                        EmptyChannels(
                            onCreate = { showCreateGroup = true },
                            onJoin = { showJoinSheet = true },
                        )
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Rows are keyed by group id, so those ids must be unique within the
                            // list; row state then follows its group when a refresh reorders the
                            // list.
                            items(list, key = { it.id }) { group ->
                                val counts = ChannelListResolvedPresenceCounts(group, presenceMap[group.id])
                                ChannelRow(
                                    item = group,
                                    channelNo = channelNumberOf(list, group),
                                    onlineCount = counts.online,
                                    memberCount = counts.total,
                                    onClick = onPttClick,
                                    onLongPress = { onGroupDetailClick(group.id) },
                                )
                            }
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    if (showCreateGroup) {
        CreateGroupDialog(
            onDismiss = { showCreateGroup = false },
            onConfirm = { name, isPublic, maxMembersRaw, joinPolicy ->
                vm.createGroup(name, isPublic, maxMembersRaw, joinPolicy) { newId ->
                    showCreateGroup = false
                    // Reached only through the view-model's success callback, which also closes
                    // the dialog before navigating to the new channel.
                    onPttClick(newId)
                }
            },
        )
    }
    // The sheet is always composed and shown or hidden through visible. Dismissing it also resets
    // the view-model's join state, and the code join reads joinUi.query at click time.
    JoinGroupBottomSheet(
        visible = showJoinSheet,
        state = joinUi,
        onDismiss = {
            showJoinSheet = false
            vm.resetJoin()
        },
        onSelectTab = vm::selectTab,
        onQueryChange = vm::updateQuery,
        onSearch = { vm.searchPublic() },
        onJoinCode = { vm.joinByCode(joinUi.query) { gid -> showJoinSheet = false; onPttClick(gid) } },
        onJoinPublic = { group -> vm.joinPublic(group) { gid -> showJoinSheet = false; onPttClick(gid) } },
        onScanRequest = {
            showJoinSheet = false
            onJoinSheetDismiss()
        },
    )
    // Each guide action sets the dismissed flag first. That flag lives in remember, so a fresh
    // composition shows the guide again if the conditions still hold.
    if (showFirstRun) {
        FirstRunGuideDialog(
            onCreate = {
                firstRunDismissed = true
                showCreateGroup = true
            },
            onJoin = {
                firstRunDismissed = true
                showJoinSheet = true
            },
            onDismiss = { firstRunDismissed = true },
        )
    }

    // Both the outside-tap dismiss and the button consume the notice, and that is the only way the
    // dialog goes away.
    approvalNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = { vm.consumeApprovalNotice() },
            confirmButton = {
                TextButton(onClick = { vm.consumeApprovalNotice() }) {
                    Text("知道了")
                }
            },
            title = {
                Text(
                    text = notice.title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    text = notice.message,
                    color = Color(0xFFAAA197),
                    fontSize = 13.sp,
                )
            },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197),
            modifier = Modifier.testTag("join-approval-submitted-dialog"),
        )
    }

    // The Joining state keeps the same dialog on screen but with a no-op confirm, so a second join
    // cannot start while one is in flight; dismiss still works.
    when (val confirm = joinScanConfirm) {
        is ScanConfirmState.Ready -> JoinConfirmDialog(
            visible = true,
            parsed = confirm.parsed,
            preview = confirm.preview,
            onDismiss = { vm.dismissScanConfirm() },
            onConfirm = { vm.confirmScanJoin() },
        )
        is ScanConfirmState.Joining -> JoinConfirmDialog(
            visible = true,
            parsed = confirm.parsed,
            preview = confirm.preview,
            onDismiss = { vm.dismissScanConfirm() },
            onConfirm = {},
        )
        else -> Unit
    }

    // Every path that closes an invite dialog both tells the caller the invite is consumed and
    // resets the view-model, except Joining, whose callbacks do nothing so the dialog cannot be
    // closed mid-join.
    when (val confirm = inviteLinkConfirm) {
        is InviteLinkConfirmState.Loading -> AlertDialog(
            onDismissRequest = {
                onPendingInviteConsumed()
                vm.dismissInviteLink()
            },
            confirmButton = { CircularProgressIndicator(modifier = Modifier.padding(8.dp), color = Color(0xFFF7B731)) },
            dismissButton = {
                TextButton(
                    onClick = {
                        onPendingInviteConsumed()
                        vm.dismissInviteLink()
                    },
                ) { Text("关闭") }
            },
            title = { Text("加载邀请...", fontWeight = FontWeight.Bold) },
            text = { Text("正在加载邀请信息，请稍候...") },
            containerColor = Color(0xFF0B0B0B),
        )
        is InviteLinkConfirmState.Ready -> InviteLinkConfirmDialog(
            visible = true,
            invite = confirm.invite,
            preview = confirm.preview,
            busy = false,
            onDismiss = {
                onPendingInviteConsumed()
                vm.dismissInviteLink()
            },
            onConfirm = {
                vm.confirmInviteLink(
                    { groupId ->
                        onPendingInviteConsumed()
                        // On success the invite is consumed before navigating.
                        // onPendingInviteConsumed is also handed to the view-model as the second
                        // callback.
                        onPttClick(groupId)
                    },
                    onPendingInviteConsumed,
                )
            },
        )
        is InviteLinkConfirmState.Joining -> InviteLinkConfirmDialog(
            visible = true,
            invite = confirm.invite,
            preview = confirm.preview,
            busy = true,
            onDismiss = {},
            onConfirm = {},
        )
        is InviteLinkConfirmState.Error -> AlertDialog(
            onDismissRequest = {
                onPendingInviteConsumed()
                vm.dismissInviteLink()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (confirm.invitationUnavailable) {
                            // An unavailable invite falls back to the join sheet on the code tab.
                            // Any other error retries the preview with the same invite.
                            vm.dismissInviteLink()
                            showJoinSheet = true
                            vm.selectTab(JoinTab.ByCode)
                        } else {
                            vm.previewInviteLink(confirm.invite)
                        }
                    },
                ) { Text(if (confirm.invitationUnavailable) "输入频道码" else "重试") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        onPendingInviteConsumed()
                        vm.dismissInviteLink()
                    },
                ) { Text("关闭") }
            },
            title = {
                Text(if (confirm.invitationUnavailable) "邀请不可用" else "暂时无法读取邀请")
            },
            text = { Text(confirm.message) },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197),
        )
        InviteLinkConfirmState.Idle -> Unit
    }

}

/**
 * Draws a small bold section label with fixed top and bottom padding.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        title,
        color = Color(0xFFFFC464),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
}

/**
 * Wraps SharedChannelRow with management always enabled. A tap enters the channel by id, and the
 * long-press callback is passed as the manage action.
 */
@Composable
private fun ChannelRow(
    item: GroupDto,
    channelNo: Int,
    onlineCount: Int,
    memberCount: Int,
    onClick: (String) -> Unit,
    selected: Boolean = false,
    onLongPress: (() -> Unit)? = null,
) {
    SharedChannelRow(
        title = item.name,
        subtitle = buildSubtitle(item, channelNo, onlineCount, memberCount),
        selected = selected,
        canManage = true,
        onEnter = { onClick(item.id) },
        onManage = onLongPress,
    )
}

/**
 * Returns the group's 1-based position in the list, searched by id; for example, the third item
 * gives 3. A group that is not found also gives 1.
 */
private fun channelNumberOf(groups: List<GroupDto>, group: GroupDto): Int =
    groups.indexOfFirst { it.id == group.id }.takeIf { it >= 0 }?.plus(1) ?: 1

/**
 * Emits the title row, the two action cards and spacing straight into the caller's Column, not
 * into a container of its own.
 */
@Composable
private fun ChannelListHeader(
    onAccount: () -> Unit,
    onCreate: () -> Unit,
    onJoin: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("频道", color = Color(0xFFFFF8ED), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("选择频道进入对讲，也可创建或加入频道", color = Color(0xFFAAA197), fontSize = 12.sp)
        }
        IconButton(onClick = onAccount, modifier = Modifier.testTag("channel-list-account")) {
            Icon(
                Icons.Default.AccountCircle,
                contentDescription = "账号",
                tint = Color(0xFFAAA197),
                modifier = Modifier.size(22.dp),
            )
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
    ChannelActions(onCreate = onCreate, onJoin = onJoin)
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Two equal-width action cards spaced 10 dp apart, one for create and one for join.
 */
@Composable
private fun ChannelActions(onCreate: () -> Unit, onJoin: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        ActionCard(
            title = "新建频道",
            subtitle = "创建调度频道",
            modifier = Modifier.weight(1f),
            onClick = onCreate,
        )
        ActionCard(
            title = "加入频道",
            subtitle = "频道码/扫码",
            modifier = Modifier.weight(1f),
            onClick = onJoin,
        )
    }
}

/**
 * The card has a fixed 58 dp height, and its subtitle is clipped to one line with an ellipsis.
 * clickable comes before padding, so the whole card, padding included, is the touch target.
 */
@Composable
private fun ActionCard(title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = modifier
            .height(58.dp)
            .background(Color(0x12FF9D24), shape)
            .border(1.dp, Color(0x33FF9D24), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Color(0xFFFFF8ED), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Color(0xFFAAA197), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The confirm button only dismisses the guide, while the two cards route on to create or join;
 * those callbacks also mark the guide as dismissed.
 */
@Composable
private fun FirstRunGuideDialog(onCreate: () -> Unit, onJoin: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("开始使用 FreeTalker") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("当前为官方默认频道。可新建频道，或输入频道码加入已有频道。", color = Color(0xFFAAA197), fontSize = 13.sp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    ActionCard(title = "新建频道", subtitle = "邀请成员", modifier = Modifier.weight(1f), onClick = onCreate)
                    ActionCard(title = "加入频道", subtitle = "频道码/扫码", modifier = Modifier.weight(1f), onClick = onJoin)
                }
            }
        },
        containerColor = Color(0xFF0B0B0B),
        titleContentColor = Color(0xFFFFF8ED),
        textContentColor = Color(0xFFAAA197),
        modifier = Modifier.testTag("b093-first-run-guide-dialog"),
    )
}

/**
 * Shown when a loaded list is empty; it offers the same create and join actions as the header.
 */
@Composable
private fun EmptyChannels(
    modifier: Modifier = Modifier,
    onCreate: () -> Unit,
    onJoin: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "开始使用 FreeTalker",
            color = Color(0xFFFFF8ED),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "新建一个频道邀请成员，或输入频道码加入已有频道。",
            color = Color(0xFFAAA197),
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionCard(
                title = "新建频道",
                subtitle = "创建",
                modifier = Modifier.weight(1f),
                onClick = onCreate,
            )
            ActionCard(
                title = "加入频道",
                subtitle = "加入",
                modifier = Modifier.weight(1f),
                onClick = onJoin,
            )
        }
    }
}

/**
 * Decodes the string form of a scan result into a QrParseResult, returning null for any unknown
 * prefix.
 */
private fun parseSerializedQr(raw: String): QrParseResult? {
    return when {
        raw.startsWith("code:") -> QrParseResult.CodeOnly(raw.removePrefix("code:"))
        raw.startsWith("full:") -> {
            val rest = raw.removePrefix("full:")
            // Serialized as "full:<code>:<name>"; an empty code is rejected.
            val sep = rest.indexOf(':')
            // The code ends at the first colon and the name keeps any later colons. For example,
            // "full:AB12:Ops:East" gives code AB12 and name "Ops:East", while "full:AB12", which
            // has no colon, and "full::Ops", whose colon sits at index 0, both give null.
            if (sep > 0) QrParseResult.CodeWithName(rest.substring(0, sep), rest.substring(sep + 1)) else null
        }
        else -> null
    }
}

/**
 * This is composable only because it reads string resources. Badges come first, then the channel
 * number, then online over total, all joined with " · ". For example, a public group gives three
 * parts.
 */
@Composable
private fun buildSubtitle(dto: GroupDto, channelNo: Int, onlineCount: Int, memberCount: Int): String {
    val parts = mutableListOf<String>()
    parts += channelBadgesFor(dto)
    parts += stringResource(R.string.groups_channel_no, channelNo)
    parts += stringResource(R.string.groups_online_count, onlineCount, memberCount)
    return parts.joinToString(" · ")
}

/**
 * Online falls back to 0 without presence. Total prefers a positive presence total, then a
 * positive member count, then online, and is never below online. For example, presence total 5
 * with online 7 gives 7/7; no presence with 3 members gives 0/3.
 */
internal fun ChannelListResolvedPresenceCounts(
    group: GroupDto,
    presence: GroupPresence?,
): ChannelListPresenceCounts {
    val onlineCount = presence?.onlineCount ?: 0
    val totalCount = when {
        presence != null && presence.totalCount > 0 -> maxOf(presence.totalCount, onlineCount)
        group.memberCount > 0 -> maxOf(group.memberCount, onlineCount)
        else -> onlineCount
    }
    return ChannelListPresenceCounts(
        online = onlineCount.coerceAtLeast(0),
        total = totalCount.coerceAtLeast(0),
    )
}

/**
 * Badges come in a fixed order: the official badge for an exact name match, then the public badge
 * when the group is public.
 */
private fun channelBadgesFor(g: GroupDto): List<String> = buildList {
    if (g.name == "官方公共频道") add("官方")
    if (g.isPublic) add("公开频道")
}

/**
 * 15,000 ms, so the silent membership refresh runs every 15 seconds.
 */
private const val GROUP_LIST_MEMBERSHIP_REFRESH_INTERVAL_MS = 15_000L
