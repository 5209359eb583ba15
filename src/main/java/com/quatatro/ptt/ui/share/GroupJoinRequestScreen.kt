/*
 * Shows a group's pending join requests and lets the user approve or reject each one. Loading runs
 * in a LaunchedEffect on entry and whenever `retryCount` changes. Each server item is mapped to a
 * `JoinRequestItem` whose name and time text come from the two formatter functions. A card's
 * approve or reject button only sets a pending target, and the confirm dialog then calls
 * `handleJoinRequest`. One `JoinRequestOperationGate` per `groupId` is shared by loading and
 * actions, and the shared `processingState` set disables every card and the refresh button while
 * any action is in flight.
 */
package com.quatatro.ptt.ui.share

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.vm.GroupShareViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns an ISO-8601 timestamp with an offset into relative Chinese text: under a minute, minutes,
 * today, yesterday, this year, or a full date. `nowMillis` and `timeZone` are parameters, so
 * results can be reproduced with fixed values.
 */
internal fun formatJoinRequestTime(
    createdAt: String,
    nowMillis: Long = System.currentTimeMillis(),
    timeZone: TimeZone = TimeZone.getDefault(),
): String {
    // Tries the millisecond pattern first, then the plain-seconds one, and keeps the first that
    // parses. `XXX` requires an offset such as `+08:00` or `Z`, so the string alone fixes the
    // instant. Any parse exception is swallowed and the next pattern is tried. If neither pattern
    // matches, the function returns "时间未知".
    val createdMillis = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
    ).firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(createdAt)!!.time
        }.getOrNull()
    } ?: return "时间未知"
    // Integer division truncates, and a created time in the future is clamped to 0, so it shows as
    // "刚刚". For example, 150 s elapsed gives 150 / 60 = "2 分钟前".
    val elapsedSeconds = ((nowMillis - createdMillis) / 1000).coerceAtLeast(0)
    if (elapsedSeconds < 60) return "刚刚"
    if (elapsedSeconds < 3600) return "${elapsedSeconds / 60} 分钟前"

    // Calendar fields are read in `timeZone`, not the string's offset, so "today" follows the
    // viewer's day boundary.
    val created = Calendar.getInstance(timeZone).apply { timeInMillis = createdMillis }
    val now = Calendar.getInstance(timeZone).apply { timeInMillis = nowMillis }
    // `Locale.CHINA` gives ASCII digits and zero padding, e.g. 9:05 becomes "09:05".
    val time = String.format(
        Locale.CHINA,
        "%02d:%02d",
        created[Calendar.HOUR_OF_DAY],
        created[Calendar.MINUTE],
    )
    // Both year and day-of-year must match, because day-of-year alone repeats every year.
    if (created[Calendar.YEAR] == now[Calendar.YEAR] &&
        created[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR]
    ) {
        return "今天 $time"
    }
    // The clone keeps `now` unchanged. `add` rolls across the year, so on Jan 1 "yesterday" is Dec
    // 31 of the previous year, which is why YEAR is compared too.
    val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
    if (created[Calendar.YEAR] == yesterday[Calendar.YEAR] &&
        created[Calendar.DAY_OF_YEAR] == yesterday[Calendar.DAY_OF_YEAR]
    ) {
        return "昨天 $time"
    }
    // `Calendar.MONTH` is zero-based, so January (0) becomes 1.
    val month = created[Calendar.MONTH] + 1
    val day = created[Calendar.DAY_OF_MONTH]
    // The year is shown only when it differs from now, e.g. "3月5日 14:20" versus "2023年3月5日 14:20".
    return if (created[Calendar.YEAR] == now[Calendar.YEAR]) {
        "${month}月${day}日 $time"
    } else {
        "${created[Calendar.YEAR]}年${month}月${day}日 $time"
    }
}

/**
 * Picks the label shown for an applicant. It uses the trimmed display name, but falls back to "用户
 * " plus the last four characters of the id when the name is null or blank, equals the id, or is
 * eight or more digits only. For example, the name "12345678" with id "u-998877" gives "用户 8877".
 * An id shorter than four characters is shown whole.
 */
internal fun formatJoinRequestReviewDisplayName(
    applicantDisplayName: String?,
    applicantId: String,
): String {
    val label = applicantDisplayName?.trim()
    if (
        !label.isNullOrEmpty() &&
        label != applicantId &&
        !(label.length >= 8 && label.all(Char::isDigit))
    ) {
        return label
    }
    return "用户 ${applicantId.takeLast(4)}"
}

@Composable
fun GroupJoinRequestScreen(
    groupId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: GroupShareViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var requests by remember { mutableStateOf<List<JoinRequestItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var retryCount by remember { mutableStateOf(0) }
    // Kept as a `MutableState` rather than a delegated var so `handleJoinRequest` can add and
    // remove ids from outside composition.
    val processingState = remember { mutableStateOf(setOf<String>()) }
    val processingIds by processingState
    val pendingApprove = remember { mutableStateOf<JoinRequestItem?>(null) }
    val pendingReject = remember { mutableStateOf<JoinRequestItem?>(null) }
    // Keyed on `groupId`, so switching groups creates a fresh gate.
    val operationGate = remember(groupId) { JoinRequestOperationGate() }

    // Re-runs when `groupId` changes or the retry and refresh buttons bump `retryCount`; a changed
    // key cancels the running load. If the gate refuses, the effect exits without touching
    // `loading` or the list.
    LaunchedEffect(groupId, retryCount) {
        if (!operationGate.tryBeginLoad()) return@LaunchedEffect
        loading = true
        loadError = null
        try {
            // While reloading, the previous `requests` stay in place, so existing cards remain
            // visible but disabled under the loading row.
            requests = vm.listJoinRequests(groupId).map { item ->
                JoinRequestItem(
                    id = item.id,
                    userName = formatJoinRequestReviewDisplayName(
                        item.applicantDisplayName,
                        item.applicantId,
                    ),
                    requestedAtText = formatJoinRequestTime(item.createdAt),
                )
            }
        } catch (_: Exception) {
            // Clearing on failure keeps stale cards from appearing next to the error message.
            requests = emptyList()
            loadError = "加载失败，请重试"
        } finally {
            loading = false
            // Runs in `finally` so the gate is released after success or failure alike.
            operationGate.endLoad()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.light.bgPrimary)
            .padding(16.dp)
            .testTag("group-join-request-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                )
            }
            Text(
                text = "加入申请",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
            )
            // Counts the local list, which drops by one after each successful action without a
            // reload.
            Text(
                text = "待审核 ${requests.size}",
                fontSize = 14.sp,
                color = AppColors.light.textSecondary,
            )
        }

        Text(
            text = "审核频道加入申请。",
            fontSize = 13.sp,
            color = AppColors.light.textSecondary,
            modifier = Modifier.fillMaxWidth(),
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .testTag("group-join-request-list"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only one status row shows, in priority order: loading, then error, then empty. The
            // cards below are emitted regardless.
            when {
                loading -> item {
                    Text("加载中…", color = AppColors.light.textSecondary, fontSize = 13.sp)
                }
                loadError != null -> item {
                    Column {
                        Text(loadError.orEmpty(), color = AppColors.light.textSecondary, fontSize = 13.sp)
                        TextButton(onClick = { retryCount++ }) { Text("重试") }
                    }
                }
                requests.isEmpty() -> item {
                    Text("暂无加入申请", color = AppColors.light.textSecondary, fontSize = 13.sp)
                }
            }
            // Keys by request id so a card's state follows its request when an item is removed.
            items(requests, key = { it.id }) { req ->
                val isProcessing = req.id in processingIds
                // Any in-flight action disables the buttons on every card, not just the one being
                // processed, so the UI submits one action at a time.
                val isInteractionDisabled = loading || processingIds.isNotEmpty()
                JoinRequestCard(
                    req = req,
                    isProcessing = isProcessing,
                    isInteractionDisabled = isInteractionDisabled,
                    onApprove = { pendingApprove.value = req },
                    onReject = { pendingReject.value = req },
                )
            }
        }

        // Hidden in the error state because the error row already offers its own retry that bumps
        // the same counter.
        if (loadError == null) {
            val refreshEnabled = !loading && processingIds.isEmpty()
            TextButton(
                onClick = { retryCount++ },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("join-request-refresh"),
                enabled = refreshEnabled,
            ) {
                Text(if (loading) "正在刷新..." else "刷新申请")
            }
        }

        TextButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("join-request-return-to-talk"),
        ) {
            Text("返回对讲")
        }

        // 确认弹窗
        pendingApprove.value?.let { target ->
            AlertDialog(
                onDismissRequest = { pendingApprove.value = null },
                title = { Text("确认同意") },
                text = { Text("同意「${target.userName}」加入频道？") },
                confirmButton = {
                    TextButton(onClick = {
                        pendingApprove.value = null
                        handleJoinRequest(operationGate, scope, processingState, vm, groupId, context, { requests }, { requests = it }, target, approve = true)
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingApprove.value = null }) { Text("取消") }
                },
            )
        }
        // Mirrors the approve dialog. The target is cleared before the call so the dialog closes
        // even if the gate rejects the action.
        pendingReject.value?.let { target ->
            AlertDialog(
                onDismissRequest = { pendingReject.value = null },
                title = { Text("确认拒绝") },
                text = { Text("拒绝「${target.userName}」的加入申请？") },
                confirmButton = {
                    TextButton(onClick = {
                        pendingReject.value = null
                        handleJoinRequest(operationGate, scope, processingState, vm, groupId, context, { requests }, { requests = it }, target, approve = false)
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingReject.value = null }) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Runs one approve or reject call for `item`. It first checks the gate and marks the id as
 * processing, then launches the request in `scope`. On success the item is removed locally and a
 * toast confirms the result. On any exception only a failure toast is shown and the list is left
 * untouched.
 */
internal fun handleJoinRequest(
    operationGate: JoinRequestOperationGate,
    scope: CoroutineScope,
    processingState: MutableState<Set<String>>,
    model: GroupShareViewModel,
    groupId: String,
    context: android.content.Context,
    requestsState: () -> List<JoinRequestItem>,
    updateRequests: (List<JoinRequestItem>) -> Unit,
    item: JoinRequestItem,
    approve: Boolean,
) {
    // A refused gate means nothing is marked or launched, so a repeated tap on the same request
    // does nothing.
    if (!operationGate.tryBeginAction(item.id)) return
    // The id is added before launching, so the next recomposition disables the buttons before the
    // network call starts.
    processingState.value = processingState.value + item.id
    scope.launch {
        try {
            if (approve) {
                model.approveJoinRequest(groupId, item.id)
            } else {
                model.rejectJoinRequest(groupId, item.id)
            }
            // The list is read through the getter at completion time, so it filters the current
            // list, including any reload that finished meanwhile, rather than a snapshot taken at
            // launch.
            updateRequests(requestsState().filter { it.id != item.id })
            val msg = if (approve) "已同意加入申请" else "已拒绝加入申请"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(context, "处理失败，请稍后重试", Toast.LENGTH_SHORT).show()
        } finally {
            // Clearing in `finally` re-enables the buttons after both success and failure, and the
            // gate is released in the same block.
            processingState.value = processingState.value - item.id
            operationGate.endAction(item.id)
        }
    }
}

/**
 * A stateless card showing one request's name, request time and processing label, with approve and
 * reject buttons. The buttons follow `isInteractionDisabled` only; `isProcessing` controls just
 * the "处理中..." label.
 */
@Composable
internal fun JoinRequestCard(
    req: JoinRequestItem,
    isProcessing: Boolean,
    isInteractionDisabled: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("join-request-card-${req.id}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.light.bgSecondary),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Single line with an ellipsis so a long name cannot push the buttons off the row.
                Text(req.userName, fontWeight = FontWeight.Medium, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("申请时间：${req.requestedAtText}", fontSize = 12.sp, color = AppColors.light.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (isProcessing) {
                    Text(
                        "处理中...",
                        fontSize = 12.sp,
                        color = AppColors.light.textSecondary,
                        modifier = Modifier.testTag("join-request-processing-${req.id}"),
                    )
                }
            }
            // The test tags embed the request id so each card's buttons can be found individually.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(
                    onClick = onApprove,
                    enabled = !isInteractionDisabled,
                    modifier = Modifier.testTag("join-request-approve-${req.id}"),
                ) {
                    Text("同意")
                }
                TextButton(
                    onClick = onReject,
                    enabled = !isInteractionDisabled,
                    modifier = Modifier.testTag("join-request-reject-${req.id}"),
                ) {
                    Text("拒绝")
                }
            }
        }
    }
}
