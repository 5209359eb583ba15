/*
 * Turns app-update check results and download progress into Compose UI. Check outcomes and
 * required updates appear in a blocking dialog, and optional updates appear in a compact card laid
 * over the room screen. optionalUpdateForRoomOverlay decides which path an update takes, and
 * AppUpdateDialog draws nothing for any state that path would claim. The card and the action
 * dialog both take their title, body, progress and allowed buttons from appUpdatePresentation, and
 * their primary button acts by matching its label text. Installing goes through
 * rememberAppUpdateInstallRequest, which may detour through the unknown-sources settings screen
 * and resolve the install action again on return.
 */
package com.quatatro.ptt.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.data.update.AppUpdateDownloadPhase
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.data.update.AppUpdateFailure
import com.quatatro.ptt.data.update.AppUpdateInstallAction
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.vm.AppUpdateUiState
import java.util.Locale

/**
 * Picks the update for the room overlay, or returns null when it belongs elsewhere. Only Available
 * and Result states qualify; every other state returns null at once.
 */
fun optionalUpdateForRoomOverlay(state: AppUpdateUiState, voiceIdle: Boolean): AppUpdateDto? {
    val update = when (state) {
        is AppUpdateUiState.Available -> state.update
        is AppUpdateUiState.Result -> state.update
        else -> return null
    }
    // Updates with no new version are excluded. Required updates are kept out of the overlay, so
    // they reach the dialog path instead.
    if (!update.hasUpdate || update.required) return null
    // Only an automatic Available prompt waits for voice to be idle; a manual check or a Result
    // ignores voiceIdle. For example, Available(manual=false) with voiceIdle=false gives null,
    // while the same state with manual=true returns the update.
    if (state is AppUpdateUiState.Available && !state.manual && !voiceIdle) return null
    return update
}

@Composable
fun AppUpdateDialog(
    state: AppUpdateUiState,
    downloadState: AppUpdateDownloadState,
    currentVersionName: String,
    currentVersionCode: Int,
    onDismiss: () -> Unit,
    onDownload: (AppUpdateDto) -> Unit,
    onRetry: () -> Unit,
    onCancelDownload: () -> Unit,
    onResolveInstallAction: () -> AppUpdateInstallAction
) {
    // Passing voiceIdle = true asks whether the state could qualify for the overlay at all. If it
    // could, the dialog draws nothing, so an optional update is not shown as both a dialog and a
    // card.
    if (optionalUpdateForRoomOverlay(state, voiceIdle = true) != null) return

    when (state) {
        AppUpdateUiState.Idle -> Unit

        // Checking, Error and Latest all close through onDismiss, whether from the button or from
        // an outside tap.
        AppUpdateUiState.Checking -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            title = { Text("检查更新") },
            text = {
                Text("正在检查最新版本…\n当前版本：$currentVersionName ($currentVersionCode)")
            },
            containerColor = AppColors.dark.bgSecondary,
            titleContentColor = AppColors.dark.textPrimary,
            textContentColor = AppColors.dark.textSecondary
        )

        is AppUpdateUiState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            title = { Text("检查更新") },
            text = { Text(state.message) },
            containerColor = AppColors.dark.bgSecondary,
            titleContentColor = AppColors.dark.textPrimary,
            textContentColor = AppColors.dark.textSecondary
        )

        is AppUpdateUiState.Latest -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
            title = { Text("已是最新版本") },
            text = { Text("当前版本：$currentVersionName ($currentVersionCode)\n已是最新版本。") },
            containerColor = AppColors.dark.bgSecondary,
            titleContentColor = AppColors.dark.textPrimary,
            textContentColor = AppColors.dark.textSecondary
        )

        is AppUpdateUiState.Result,
        is AppUpdateUiState.Available,
        is AppUpdateUiState.Required -> {
            // The outer branch already limits state to these three types; the else only makes the
            // when expression complete.
            val update = when (state) {
                is AppUpdateUiState.Result -> state.update
                is AppUpdateUiState.Available -> state.update
                is AppUpdateUiState.Required -> state.update
                else -> return
            }
            // A Result or Required state that reports no new version falls back to the same
            // up-to-date dialog that Latest shows.
            if (!update.hasUpdate) {
                NoUpdateDialog(currentVersionName, currentVersionCode, onDismiss)
                return
            }
            // The download callback closes over this update, so the caller receives the DTO being
            // shown.
            UpdateActionDialog(
                update = update,
                state = downloadState,
                currentVersionName = currentVersionName,
                currentVersionCode = currentVersionCode,
                onDismiss = onDismiss,
                onDownload = { onDownload(update) },
                onRetry = onRetry,
                onCancelDownload = onCancelDownload,
                onResolveInstallAction = onResolveInstallAction
            )
        }
    }
}

@Composable
fun AppUpdateCard(
    update: AppUpdateDto,
    downloadState: AppUpdateDownloadState,
    onSnooze: () -> Unit,
    onDownload: () -> Unit,
    onRetry: () -> Unit,
    onBackgroundDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onResolveInstallAction: () -> AppUpdateInstallAction,
    modifier: Modifier = Modifier
) {
    // Presentation is recomputed on every recomposition from the update and the download state.
    // Apart from the install launcher, the card keeps no state of its own.
    val presentation = appUpdatePresentation(update, downloadState)
    val requestInstall = rememberAppUpdateInstallRequest(onResolveInstallAction)
    Column(
        modifier = modifier
            .testTag("b092-app-update-card")
            .fillMaxWidth()
            .background(AppColors.dark.bgTertiary, RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x26FFC464), RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = presentation.title,
            color = AppColors.dark.textPrimary,
            fontWeight = FontWeight.Bold
        )
        // For an idle download with no release notes, the joined body is empty, so this text line
        // is skipped.
        if (presentation.body.isNotBlank()) {
            Text(
                text = presentation.body,
                color = AppColors.dark.textSecondary,
                fontSize = 12.sp
            )
        }
        if (presentation.showProgress) {
            LinearProgressIndicator(
                progress = { presentation.progress },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // Button visibility follows the presentation flags. Snooze, background download and
            // cancel are all false for a required update, and background download and cancel only
            // appear while bytes are transferring.
            if (presentation.allowSnooze) {
                CompactUpdateAction(
                    label = "稍后",
                    tag = "b092-update-snooze",
                    color = AppColors.dark.textSecondary,
                    onClick = onSnooze
                )
            }
            if (presentation.allowBackgroundDownload) {
                CompactUpdateAction(
                    label = "后台下载",
                    tag = "b092-update-background",
                    color = AppColors.dark.textSecondary,
                    onClick = onBackgroundDownload,
                    minWidth = 88.dp
                )
            }
            if (presentation.allowCancelDownload) {
                CompactUpdateAction(
                    label = "取消下载",
                    tag = "b092-update-cancel",
                    color = AppColors.dark.textSecondary,
                    onClick = onCancelDownload,
                    minWidth = 88.dp
                )
            }
            // The click branch compares the label against the exact strings appUpdatePresentation
            // returns. Changing a label text there without changing it here leaves the button
            // doing nothing.
            presentation.primaryLabel?.let { label ->
                CompactUpdateAction(
                    label = label,
                    tag = "b092-update-primary",
                    color = AppColors.dark.accentSecondary,
                    onClick = {
                        when (label) {
                            "下载更新" -> onDownload()
                            "重新下载" -> onRetry()
                            "立即安装" -> requestInstall()
                        }
                    },
                    minWidth = 88.dp
                )
            }
        }
    }
}

@Composable
fun BoxScope.OptionalUpdateOverlay(
    update: AppUpdateDto,
    downloadState: AppUpdateDownloadState,
    onSnooze: () -> Unit,
    onDownload: () -> Unit,
    onRetry: () -> Unit,
    onBackgroundDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onResolveInstallAction: () -> AppUpdateInstallAction
) {
    // Anchors the card at the bottom centre of the enclosing Box, with 16dp side margins and 80dp
    // above the bottom edge.
    AppUpdateCard(
        update = update,
        downloadState = downloadState,
        onSnooze = onSnooze,
        onDownload = onDownload,
        onRetry = onRetry,
        onBackgroundDownload = onBackgroundDownload,
        onCancelDownload = onCancelDownload,
        onResolveInstallAction = onResolveInstallAction,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 80.dp)
    )
}

@Composable
internal fun BoxScope.RoomOptionalUpdateOverlay(scope: RoomScreenScope) {
    // Nothing is composed unless the update qualifies for the overlay under the current voice-idle
    // flag.
    val dto = optionalUpdateForRoomOverlay(scope.appUpdateState, scope.isUpdatePromptVoiceIdle) ?: return
    // Snooze, download and background download pass the shown DTO to the view model. Retry and
    // cancel take no argument and are passed as method references.
    OptionalUpdateOverlay(
        update = dto,
        downloadState = scope.appUpdateDownloadState,
        onSnooze = { scope.appUpdateVm.snooze(dto) },
        onDownload = { scope.appUpdateVm.startDownload(dto) },
        onRetry = scope.appUpdateVm::retryDownload,
        onBackgroundDownload = { scope.appUpdateVm.continueDownloadInBackground(dto) },
        onCancelDownload = scope.appUpdateVm::cancelDownload,
        onResolveInstallAction = scope.appUpdateVm::resolveInstallAction
    )
}

@Composable
private fun CompactUpdateAction(
    label: String,
    tag: String,
    color: Color,
    onClick: () -> Unit,
    minWidth: Dp = 58.dp
) {
    // minWidth stops short labels from shrinking below the given width, 58dp by default and 88dp
    // for the longer labels. The label carries its own test tag, which is the button tag plus
    // "-label".
    TextButton(
        modifier = Modifier
            .widthIn(min = minWidth)
            .testTag(tag),
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
    ) {
        Text(
            modifier = Modifier.testTag("$tag-label"),
            text = label,
            color = color,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun UpdateActionDialog(
    update: AppUpdateDto,
    state: AppUpdateDownloadState,
    currentVersionName: String,
    currentVersionCode: Int,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onRetry: () -> Unit,
    onCancelDownload: () -> Unit,
    onResolveInstallAction: () -> AppUpdateInstallAction
) {
    val presentation = appUpdatePresentation(update, state)
    val requestInstall = rememberAppUpdateInstallRequest(onResolveInstallAction)
    // Outside taps and back only close the dialog when dismissing is allowed. A required update,
    // or a download in its verifying phase, therefore keeps the dialog open.
    AlertDialog(
        onDismissRequest = {
            if (presentation.allowDismiss) onDismiss()
        },
        confirmButton = {
            presentation.primaryLabel?.let { label ->
                TextButton(
                    onClick = {
                        when (label) {
                            "下载更新" -> onDownload()
                            "重新下载" -> onRetry()
                            "立即安装" -> requestInstall()
                        }
                    }
                ) { Text(label) }
            }
        },
        dismissButton = {
            when {
                // Cancel takes precedence over snooze, though the presentations built here never
                // set both flags. The dialog's snooze button simply calls onDismiss, unlike the
                // card, which has a separate snooze callback.
                presentation.allowCancelDownload -> TextButton(onClick = onCancelDownload) { Text("取消下载") }
                presentation.allowSnooze -> Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (presentation.allowSnooze) TextButton(onClick = onDismiss) { Text("稍后") }
                }
            }
        },
        title = { Text(presentation.title, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("当前版本：$currentVersionName ($currentVersionCode)")
                Text("最新版本：${update.latestVersionName} (${update.latestVersionCode})")
                // The size line is shown only when the byte count is positive.
                if (update.sizeBytes > 0L) Text("大小：${formatApkSize(update.sizeBytes)}")
                if (presentation.body.isNotBlank()) Text(presentation.body)
                if (presentation.showProgress) {
                    LinearProgressIndicator(
                        progress = { presentation.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        containerColor = AppColors.dark.bgSecondary,
        titleContentColor = AppColors.dark.textPrimary,
        textContentColor = AppColors.dark.textSecondary
    )
}

@Composable
private fun NoUpdateDialog(
    currentVersionName: String,
    currentVersionCode: Int,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("已是最新版本") },
        text = { Text("当前版本：$currentVersionName ($currentVersionCode)\n已是最新版本。") },
        containerColor = AppColors.dark.bgSecondary,
        titleContentColor = AppColors.dark.textPrimary,
        textContentColor = AppColors.dark.textSecondary
    )
}

// Returns a click handler for installing; after returning from the unknown-sources
// settings screen the install action is resolved again.
@Composable
private fun rememberAppUpdateInstallRequest(
    resolveInstallAction: () -> AppUpdateInstallAction
): () -> Unit {
    val context = LocalContext.current
    // rememberUpdatedState lets the launcher callback, which is registered once, call the newest
    // resolver lambda instead of the one captured on first composition.
    val latestResolveInstallAction = rememberUpdatedState(resolveInstallAction)
    // This flag is set only when the settings screen is launched, so the result callback acts only
    // after that trip.
    val awaitingUnknownSourcesResult = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The activity result code is ignored; resolving the action again decides whether install
        // can go ahead. If permission is still missing, the resolver returns
        // OpenUnknownSourcesSettings and nothing happens until the user taps again.
        if (awaitingUnknownSourcesResult.value) {
            awaitingUnknownSourcesResult.value = false
            when (val action = latestResolveInstallAction.value()) {
                is AppUpdateInstallAction.OpenPackageInstaller -> context.startActivity(action.intent)
                is AppUpdateInstallAction.OpenUnknownSourcesSettings,
                AppUpdateInstallAction.Unavailable -> Unit
            }
        }
    }
    // Each click resolves the action afresh, so a permission granted in the meantime leads
    // straight to the package installer.
    return {
        when (val action = latestResolveInstallAction.value()) {
            is AppUpdateInstallAction.OpenUnknownSourcesSettings -> {
                awaitingUnknownSourcesResult.value = true
                launcher.launch(action.intent)
            }
            is AppUpdateInstallAction.OpenPackageInstaller -> context.startActivity(action.intent)
            AppUpdateInstallAction.Unavailable -> Unit
        }
    }
}

/**
 * Divides by 1024 twice, so the figure is in binary megabytes labelled MB; for example, 1,572,864
 * bytes gives "1.5 MB". Locale.US keeps a dot as the decimal separator whatever the device locale.
 */
fun formatApkSize(sizeBytes: Long): String {
    val mib = sizeBytes / 1024.0 / 1024.0
    return String.format(Locale.US, "%.1f MB", mib)
}

fun appUpdatePresentation(
    update: AppUpdateDto,
    downloadState: AppUpdateDownloadState
): AppUpdatePresentation {
    // Download state is used only when it belongs to the same latestVersionCode as the update
    // shown; otherwise it is treated as Idle. For example, a Downloading state for code 42 while
    // the DTO says 43 shows the first download prompt. An Error whose update is null compares null
    // with an Int and also falls back to Idle.
    val state = when (downloadState) {
        AppUpdateDownloadState.Idle -> null
        is AppUpdateDownloadState.Downloading -> downloadState.takeIf { it.update.latestVersionCode == update.latestVersionCode }
        is AppUpdateDownloadState.ReadyToInstall -> downloadState.takeIf { it.update.latestVersionCode == update.latestVersionCode }
        is AppUpdateDownloadState.Error -> downloadState.takeIf { it.update?.latestVersionCode == update.latestVersionCode }
    } ?: AppUpdateDownloadState.Idle
    // A required update turns off every way out: dismiss, snooze, background download and cancel
    // are all false.
    val isRequired = update.required
    val allowDismiss = !isRequired
    return when (state) {
        AppUpdateDownloadState.Idle -> AppUpdatePresentation(
            title = "发现新版本 ${update.latestVersionName}",
            body = update.releaseNotes.take(3).joinToString("\n") { "· $it" },
            primaryLabel = "下载更新",
            showProgress = false,
            progress = 0f,
            allowSnooze = allowDismiss,
            allowBackgroundDownload = false,
            allowCancelDownload = false,
            allowDismiss = allowDismiss
        )
        is AppUpdateDownloadState.Downloading -> {
            // Outside the TRANSFERRING phase, the body shows the verifying text, the progress bar
            // is hidden and dismissing is blocked, even for an optional update. Progress is
            // clamped to 0..1 and then truncated to a percent, so 0.456 shows 45% and 1.3 shows
            // 100%.
            val transferring = state.phase == AppUpdateDownloadPhase.TRANSFERRING
            AppUpdatePresentation(
                title = "正在更新 ${update.latestVersionName}",
                body = if (transferring) {
                    "正在下载 ${(state.progress.coerceIn(0f, 1f) * 100).toInt()}%"
                } else {
                    "正在校验安装包…"
                },
                primaryLabel = null,
                showProgress = transferring,
                progress = state.progress.coerceIn(0f, 1f),
                allowSnooze = false,
                allowBackgroundDownload = allowDismiss && transferring,
                allowCancelDownload = allowDismiss && transferring,
                allowDismiss = allowDismiss && transferring
            )
        }
        is AppUpdateDownloadState.Error -> AppUpdatePresentation(
            title = "更新失败",
            body = safeMessage(state.failure),
            primaryLabel = "重新下载",
            showProgress = false,
            progress = 0f,
            allowSnooze = allowDismiss,
            allowBackgroundDownload = false,
            allowCancelDownload = false,
            allowDismiss = allowDismiss
        )
        is AppUpdateDownloadState.ReadyToInstall -> AppUpdatePresentation(
            title = "更新已下载",
            body = "安装包已校验，可以安全安装。",
            primaryLabel = "立即安装",
            showProgress = false,
            progress = 1f,
            allowSnooze = allowDismiss,
            allowBackgroundDownload = false,
            allowCancelDownload = false,
            allowDismiss = allowDismiss
        )
    }
}

/**
 * Maps each failure to fixed text for the user rather than any raw detail. Because this when is an
 * expression over the enum, it must list every constant, so a new failure type needs a branch
 * here. Size and hash mismatches share one message.
 */
private fun safeMessage(failure: AppUpdateFailure): String = when (failure) {
    AppUpdateFailure.INVALID_METADATA -> "更新信息异常，请稍后再试"
    AppUpdateFailure.HTTP_FAILURE -> "下载失败，请稍后重试"
    AppUpdateFailure.NETWORK_FAILURE -> "下载失败，请检查网络后重试"
    AppUpdateFailure.STORAGE_FAILURE -> "存储空间不足或不可用，无法下载更新"
    AppUpdateFailure.SIZE_MISMATCH,
    AppUpdateFailure.SHA256_MISMATCH -> "安装包校验失败，已删除，请重新下载"
    AppUpdateFailure.PACKAGE_MISMATCH -> "安装包身份校验失败，已删除"
    AppUpdateFailure.VERSION_MISMATCH -> "安装包版本异常，已删除"
    AppUpdateFailure.SIGNATURE_MISMATCH -> "安装包签名校验失败，已删除"
    AppUpdateFailure.TIMED_OUT -> "下载超时，请重新下载"
}
