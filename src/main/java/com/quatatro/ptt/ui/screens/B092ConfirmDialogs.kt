/*
 * Renders the confirmation dialogs and the round mute button used in the room. DarkConfirmDialog
 * is the shared dialog frame. BottomActionConfirmDialog and DangerActionConfirmDialog only choose
 * a title, message and confirm label for an action, then pass them to that frame.
 * FloatingMuteButton draws the mute state and reports taps; it never changes the state itself, so
 * the caller decides what a tap opens. Every part reads its colours from AppColors.dark, and none
 * holds state of its own.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.theme.AppColors

/**
 * The room's dark confirmation: confirm runs onConfirm, the cancel button runs onSecondary, and a
 * tap outside or Back runs onDismiss.
 */
@Composable
fun DarkConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    cancelText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onSecondary: () -> Unit,
    danger: Boolean = false,
) {
    // The dialog's test tag is the same whatever the title, so tests find every dark confirmation
    // under that one tag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Only the confirm label changes with danger: statusError when it is set,
                // accentSecondary when it is not. The cancel label always uses textSecondary.
                Text(
                    confirmText,
                    color = if (danger) AppColors.dark.statusError else AppColors.dark.accentSecondary,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onSecondary) { Text(cancelText, color = AppColors.dark.textSecondary) }
        },
        title = { Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = AppColors.dark.textSecondary, fontSize = 13.sp) },
        containerColor = AppColors.dark.bgSecondary,
        titleContentColor = AppColors.dark.textPrimary,
        textContentColor = AppColors.dark.textSecondary,
        modifier = Modifier.testTag("b092-confirm-dialog"),
    )
}

/**
 * currentState is the setting before the change; the dialog offers the opposite.
 */
@Composable
fun BottomActionConfirmDialog(
    action: PendingAction,
    currentState: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The when is used as a value, so it must cover every PendingAction. Each branch yields a
    // Triple that is split into the title, the message and the confirm label.
    val (title, message, confirmText) = when (action) {
        // currentState true means background listening is on now, so the dialog asks to turn it
        // off. False asks to turn it on.
        PendingAction.DRIVE -> if (currentState) {
            Triple("关闭后台守听？", "关闭后，屏幕熄灭或切到后台时由系统接管，可能收不到频道语音。", "关闭守听")
        } else {
            Triple("开启后台守听？", "开启后，屏幕熄灭或切到后台时仍保持频道连接并播放语音。", "开启守听")
        }
        // currentState true means the channel is muted now, so the dialog offers to unmute. For
        // example, a muted channel gets the unmute title and confirm label.
        PendingAction.MUTE -> if (currentState) {
            Triple("取消静音？", "取消后，当前频道的讲话声音将恢复播放。", "取消静音")
        } else {
            Triple("静音当前频道？", "静音后，当前频道的讲话声音不会播放，您仍可按下讲话。", "静音")
        }
    }
    // Cancel and outside tap both go to onDismiss, so the caller cannot tell them apart. danger is
    // left at false, so these toggles always show an accent-coloured confirm.
    DarkConfirmDialog(
        title = title,
        message = message,
        confirmText = confirmText,
        cancelText = "取消",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        onSecondary = onDismiss,
    )
}

/**
 * Chooses the wording for each PendingDangerAction and marks every action except EXIT_TALK as
 * dangerous. Cancel and dismiss both end in onDismiss.
 */
@Composable
fun DangerActionConfirmDialog(
    action: PendingDangerAction,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This is exhaustive over PendingDangerAction, so a new action will not compile until it gets
    // its own text.
    val (title, message, confirmText) = when (action) {
        PendingDangerAction.EXIT_TALK ->
            Triple("停止守听并返回列表？", "将停止收听当前频道，成员身份保留，可随时重新进入。", "返回列表")
        PendingDangerAction.LEAVE_CHANNEL ->
            Triple("确认退出频道？", "退出后将不再收到该频道的语音，重新加入需要频道码或邀请。", "确认退出")
        PendingDangerAction.DISSOLVE_CHANNEL ->
            Triple("确认解散频道？", "解散后频道将永久关闭，所有成员都会被移出，且无法恢复。", "确认解散")
        PendingDangerAction.LOGOUT ->
            Triple("确认退出登录？", "将停止收听当前频道并退出账号，账号资料会保留。", "退出登录")
    }
    // For example, LEAVE_CHANNEL, DISSOLVE_CHANNEL and LOGOUT give danger = true and a statusError
    // confirm label. EXIT_TALK keeps the accent colour because members stay members and can come
    // back in.
    DarkConfirmDialog(
        title = title,
        message = message,
        confirmText = confirmText,
        cancelText = "取消",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        onSecondary = onDismiss,
        danger = action != PendingDangerAction.EXIT_TALK,
    )
}

/**
 * Round mute toggle beside the ring; shows the current state, and the tap asks for a confirmation.
 */
@Composable
fun FloatingMuteButton(
    channelMuted: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order decides the tint: disabled is checked first, so a muted but disabled button still
    // shows textMuted rather than accentSecondary.
    val tint = when {
        !enabled -> AppColors.dark.textMuted
        channelMuted -> AppColors.dark.accentSecondary
        else -> AppColors.dark.textSecondary
    }
    // A 30dp circle whose fill and border switch with channelMuted. When enabled is false the
    // click is ignored, and the look still follows the muted state.
    Box(
        modifier = modifier
            .size(30.dp)
            .background(if (channelMuted) Color(0x24FF9D24) else Color(0x0FFFFFFF), CircleShape)
            .border(1.dp, if (channelMuted) Color(0x88FF9D24) else Color(0x1FFFFFFF), CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("b092-floating-mute"),
        contentAlignment = Alignment.Center,
    ) {
        // The icon and its spoken description follow only channelMuted. Whether the button is
        // enabled shows only in the tint.
        Icon(
            if (channelMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = if (channelMuted) "已静音" else "静音",
            tint = tint,
            modifier = Modifier.size(16.dp),
        )
    }
}
