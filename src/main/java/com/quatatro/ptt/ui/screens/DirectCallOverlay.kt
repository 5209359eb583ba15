/*
 * Draws the direct-call UI that appears over the room, driven entirely by a DirectCallUiState
 * passed in. DirectCallOverlay dims the screen and shows a card for the in-between states. Each
 * card has a title, an optional subtitle and buttons that call the caller's handlers. The active
 * state is drawn elsewhere in the room, by DirectCallPrivacyStrip and DirectCallActiveActions.
 * ShouldAutoDismissDirectCallState tells the caller which states may be cleared on a timer. None
 * of these functions keeps state, so every change arrives as a new state from the view model.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.vm.DirectCallUiState

/**
 * Only a finished call clears itself after DIRECT_CALL_RESULT_AUTO_DISMISS_MS; a failure waits
 * for retry or close. Idle gives null, as there is nothing to dismiss.
 */
internal fun DirectCallUiState.ShouldAutoDismissDirectCallState(): Boolean? = when (this) {
    // Failed, Calling, Incoming and the other non-Ended states return false, so the caller must
    // not start a timer for them.
    DirectCallUiState.Idle -> null
    is DirectCallUiState.Ended -> true
    else -> false
}

/**
 * Turns an end reason code into the headline of the Ended card, with several codes sharing one
 * message. For example, "busy" and "target_busy" both give the busy text. Any code not listed,
 * including a new server code, falls back to the generic ended text.
 */
private fun directCallEndedText(reason: String): String = when (reason) {
    "rejected" -> "对方已拒绝"
    "rejected_by_me" -> "已拒绝私聊"
    "cancelled", "refused" -> "私聊已取消"
    "timeout", "missed_incoming", "no_answer" -> "对方未接听"
    "busy", "target_busy" -> "对方正在通话中"
    "target_offline" -> "对方可能暂时离线"
    else -> "私聊已结束"
}

/**
 * The call states shown over the room. Active and Idle draw nothing: an active call shows the
 * privacy strip and the end action in the room itself.
 */
@Composable
fun DirectCallOverlay(
    state: DirectCallUiState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onCancel: () -> Unit,
    onEnd: () -> Unit,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // This return comes before the scrim is drawn, so in these two states nothing at all is laid
    // over the room.
    if (state is DirectCallUiState.Idle || state is DirectCallUiState.Active) return
    // A full-screen scrim with the card centred on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xDD070707))
            .testTag("b093-direct-call-overlay"),
        contentAlignment = Alignment.Center,
    ) {
        // The card's spacing and padding are shared by every state, so a branch only adds its
        // title and controls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .background(AppColors.dark.bgSecondary, RoundedCornerShape(8.dp))
                .border(1.dp, Color(0x33FF9D24), RoundedCornerShape(8.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each branch pairs a title with the actions that apply to that step. Every button
            // goes straight to one of the callbacks.
            when (state) {
                is DirectCallUiState.Calling -> {
                    // While calling out, the only action is to cancel, and it is drawn as a danger
                    // button.
                    DirectCallTitle("正在呼叫 ${state.targetName}", "等待对方接听…")
                    DirectCallButton("取消", danger = true, onClick = onCancel)
                }
                is DirectCallUiState.Incoming -> {
                    // Reject and accept take equal width through weight(1f), with reject on the
                    // left.
                    DirectCallTitle("${state.callerName} 发起私聊", "接听后当前频道语音将暂停")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        DirectCallButton("拒绝", danger = true, onClick = onReject, modifier = Modifier.weight(1f))
                        DirectCallButton("接听", onClick = onAccept, modifier = Modifier.weight(1f))
                    }
                }
                is DirectCallUiState.Connecting -> {
                    // Hanging up while connecting calls onEnd, not onCancel, so the caller can
                    // treat this differently from withdrawing a call that is still ringing.
                    DirectCallTitle("正在连接 ${state.peerName}", "建立私聊语音…")
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AppColors.dark.accent)
                    DirectCallButton("挂断", danger = true, onClick = onEnd)
                }
                is DirectCallUiState.Releasing -> {
                    // No button while releasing. If peerName is null the subtitle is empty, and
                    // DirectCallTitle drops it, leaving only the title.
                    DirectCallTitle("正在结束私聊", state.peerName.orEmpty())
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AppColors.dark.accent)
                }
                is DirectCallUiState.Returning -> {
                    // A failure message, if there is one, replaces the peer name as the subtitle.
                    DirectCallTitle("正在返回频道", state.failureMessage ?: state.peerName.orEmpty())
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AppColors.dark.accent)
                }
                is DirectCallUiState.Ended -> {
                    // Closing calls onDismiss. This is also the one state that
                    // ShouldAutoDismissDirectCallState lets the caller clear by itself.
                    DirectCallTitle(directCallEndedText(state.reason), state.peerName.orEmpty())
                    DirectCallButton("关闭", onClick = onDismiss)
                }
                is DirectCallUiState.Failed -> {
                    // Close is outlined and retry filled, so retry is the stronger choice.
                    DirectCallTitle("私聊未能建立", state.message)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        DirectCallButton("关闭", outlined = true, onClick = onDismiss, modifier = Modifier.weight(1f))
                        DirectCallButton("重试", onClick = onRetry, modifier = Modifier.weight(1f))
                    }
                }
                // These states never get here because of the early return. They are listed so that
                // every state has a branch.
                DirectCallUiState.Idle, is DirectCallUiState.Active -> Unit
            }
        }
    }
}

@Composable
private fun DirectCallTitle(title: String, subtitle: String) {
    // The title is always shown; only the subtitle is optional.
    Text(title, color = AppColors.dark.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    // A blank subtitle is left out entirely, so no empty line of space is reserved.
    if (subtitle.isNotBlank()) {
        Text(subtitle, color = AppColors.dark.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * All overlay buttons are 44dp high. The caller's modifier carries the weight when two buttons
 * share a row.
 */
@Composable
private fun DirectCallButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    outlined: Boolean = false,
) {
    // outlined takes precedence: an outlined button ignores danger and always uses textPrimary
    // text.
    if (outlined) {
        OutlinedButton(onClick = onClick, modifier = modifier.height(44.dp)) {
            Text(text, color = AppColors.dark.textPrimary)
        }
    } else {
        // A danger button gets the statusError fill with white text. Any other button gets the
        // accent fill.
        Button(
            onClick = onClick,
            modifier = modifier.height(44.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (danger) AppColors.dark.statusError else AppColors.dark.accent,
                contentColor = if (danger) Color.White else Color(0xFF120800),
            ),
        ) { Text(text, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Shown in place of the emergency slide while a direct call is active; tells that channel audio is
 * paused and warns before an idle call ends by itself.
 */
@Composable
fun DirectCallPrivacyStrip(state: DirectCallUiState) {
    // Every state other than Active returns here and draws nothing, so the strip can be placed
    // without a check.
    val active = state as? DirectCallUiState.Active ?: return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x18FF9D24), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x55FF9D24), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("b093-direct-call-privacy-strip"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A long peer name is cut to one line with an ellipsis, so the strip keeps its height.
        Text(
            "私聊中 · ${active.peerName}",
            color = AppColors.dark.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // idleWarning switches both the text and its colour, from the "channel paused" note to the
        // warning that the call will soon end.
        Text(
            if (active.idleWarning) "长时间无人讲话，私聊即将自动结束" else "仅双方可听见 · 频道语音已暂停",
            color = if (active.idleWarning) AppColors.dark.accentSecondary else AppColors.dark.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

/**
 * Takes the place of the bottom actions during an active direct call.
 */
@Composable
fun DirectCallActiveActions(onEnd: () -> Unit) {
    // One full-width, 48dp statusError button that only calls onEnd. The caller decides how the
    // call ends and how the room returns to the channel.
    Button(
        onClick = onEnd,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("b093-direct-call-end"),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.dark.statusError, contentColor = Color.White),
    ) { Text("结束私聊并返回频道", fontWeight = FontWeight.Bold) }
}
