/*
 * Builds the room screen's "more" sheet and a hold-to-end control for emergency alarms, all as
 * stateless Compose pieces whose actions go back to the caller through lambdas. MoreSheet stacks
 * MoreSectionTitle headers and MoreButton rows in a scrolling column, with a PttModeSelector of
 * two PttModeChoice cards in the settings group. Owner-only and danger rows appear only when the
 * caller's flags allow them. HoldToEndEmergencyButton only reports press changes and draws
 * whatever holding, progress and remaining-time values the caller passes back, so the timing lives
 * outside it.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatatro.ptt.ui.theme.AppColors

// Reports press/release transitions to onHoldChanged and consumes every pointer change.
@Composable
fun HoldToEndEmergencyButton(holding: Boolean, progress: Float, remainingSecondsText: String, onHoldChanged: (Boolean) -> Unit) {
    // The local pressed flag holds the last reported state, so onHoldChanged runs once per
    // transition and not on every move event. The control counts as held while any pointer is
    // down, so with two fingers the release is reported only after both lift. The progress is
    // clamped to 0..1 and used as a width fraction: 0.5 fills half the bar, and 1.7 fills it
    // fully. The idle label's two-second figure is only text; the real duration comes from the
    // caller's progress.
    Box(modifier = Modifier.fillMaxWidth().height(60.dp).background(AppColors.dark.statusError, RoundedCornerShape(8.dp)).border(1.dp, Color(0xFFFFD9D5), RoundedCornerShape(8.dp)).pointerInput(Unit) { awaitPointerEventScope { var pressed = false; while (true) { val event = awaitPointerEvent(); val isDown = event.changes.any { it.pressed }; if (isDown != pressed) { pressed = isDown; onHoldChanged(isDown) }; event.changes.forEach { it.consume() } } } }, contentAlignment = Alignment.Center) { Box(modifier = Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(60.dp).align(Alignment.CenterStart).background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))); Text(text = if (holding) "继续按住 $remainingSecondsText 秒" else "按住 2 秒结束紧急报警", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun MoreSheet(
    isOwner: Boolean,
    isMultiPerson: Boolean,
    canLeave: Boolean,
    canDissolve: Boolean,
    backgroundListening: Boolean,
    onToneSettings: () -> Unit,
    pttPressMode: PttPressMode,
    onPttPressModeChange: (PttPressMode) -> Unit,
    onInvite: () -> Unit,
    onManageChannel: () -> Unit,
    onJoinRequests: () -> Unit,
    onProfile: () -> Unit,
    onCheckUpdate: () -> Unit,
    onAudioOutput: () -> Unit,
    onNetwork: () -> Unit,
    onBackgroundListening: () -> Unit,
    onTransmitProtection: () -> Unit,
    onBackToChannelList: () -> Unit,
    onLeaveChannel: () -> Unit,
    onDissolveChannel: () -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit
) {
    // Remembered so the options list keeps its scroll position across recompositions while the
    // sheet is shown.
    val optionsScrollState = rememberScrollState()
    // The 640dp cap bounds the sheet's height, which lets the weighted inner column below take
    // only the space left after the header and close button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("更多", color = AppColors.dark.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("邀请、设置和频道操作；不会离开当前频道。", color = AppColors.dark.textSecondary, fontSize = 12.sp)
        // weight(1f) inside the height-capped column makes only this list scroll, while the title,
        // hint and close button stay in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(optionsScrollState),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            MoreSectionTitle("频道")
            MoreButton("停止守听并返回列表", "停止收听当前频道，成员身份保留", onBackToChannelList)
            MoreButton("邀请成员", "频道码、二维码和邀请链接", onInvite)
            // Join requests and channel settings are offered only to the owner. A non-owner sees
            // the invite row directly after the back-to-list row.
            if (isOwner) {
                MoreButton("加入申请", "同意或拒绝想加入频道的新成员", onJoinRequests)
                MoreButton("频道设置", "频道资料、加入规则和对讲规则", onManageChannel)
            }
            MoreSectionTitle("使用设置")
            MoreButton("提示音设置", "个性化提示音与提示音开关", onToneSettings)
            // Unlike the other rows, this selector reports a mode change directly through
            // onPttPressModeChange and does not close the sheet.
            PttModeSelector(mode = pttPressMode, onModeChange = onPttPressModeChange)
            MoreButton("音频设置", "扬声器、听筒与系统外设路线", onAudioOutput)
            // The subtitle follows the backgroundListening flag, so the row shows the current
            // state while the callback handles the change.
            MoreButton("后台守听", if (backgroundListening) "已开启；屏幕和频道连接优先保持守听" else "已关闭；由系统接管后台与息屏行为", onBackgroundListening)
            MoreButton("权限与网络诊断", "检查后台、网络和音频路由", onNetwork)
            // Shown only to the owner, like the join-request and channel-settings rows.
            if (isOwner) MoreButton("对讲安全", "发射保护与紧急报警规则", onTransmitProtection)
            MoreSectionTitle("我的")
            MoreButton("个人资料与账号", "昵称、平台身份、账号与隐私", onProfile)
            MoreButton("检查更新", "查看当前版本并获取最新正式版本", onCheckUpdate)
            MoreButton("退出登录", "保留账号资料，可随时重新登录", onLogout)
            // The header's condition is the union of the two row conditions below, so the danger
            // header never appears with no rows under it.
            if (isMultiPerson || canLeave || canDissolve) {
                MoreSectionTitle("危险操作")
                if (isMultiPerson || canLeave) {
                    MoreButton(
                        "退出频道",
                        when {
                            // isMultiPerson takes priority. With isMultiPerson=true the first text
                            // shows whatever canLeave is, and only isMultiPerson=false with
                            // canLeave=true gives the second. Both cases call the same
                            // onLeaveChannel.
                            isMultiPerson -> "多人频道需先转让频道主；单人频道退出时将解散"
                            else -> "退出成员身份，之后需要频道码或邀请重新加入"
                        },
                        onLeaveChannel,
                        danger = true
                    )
                }
                if (canDissolve) MoreButton("解散频道", "永久关闭频道并移除所有成员", onDissolveChannel, danger = true)
            }
        }
        // Placed outside the scrolling list, so the close button stays visible however far the
        // options are scrolled.
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
    }
}

@Composable
fun MoreSectionTitle(title: String) {
    // The 4dp top padding adds to the parent's 9dp spacing, which sets headers apart from the rows
    // above them.
    Text(title, color = AppColors.dark.accentSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
}

@Composable
fun PttModeSelector(
    mode: PttPressMode,
    onModeChange: (PttPressMode) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("对讲方式", color = AppColors.dark.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Any mode other than HOLD is labelled as tap-to-talk.
        Text(
            text = "当前: ${if (mode == PttPressMode.HOLD) "按住讲话" else "点按讲话"}",
            color = AppColors.dark.accentSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both choices use weight(1f), so they split the row width equally whatever their text
            // length.
            PttModeChoice(
                title = "按住讲话",
                subtitle = "按住说话，松手结束",
                selected = mode == PttPressMode.HOLD,
                onClick = { onModeChange(PttPressMode.HOLD) },
                modifier = Modifier.weight(1f)
            )
            PttModeChoice(
                title = "点按讲话",
                subtitle = "点击开始，再次点击结束",
                selected = mode == PttPressMode.TOGGLE,
                onClick = { onModeChange(PttPressMode.TOGGLE) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
fun PttModeChoice(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before padding, so the padded area is also clickable. background and border
    // come first, so they cover the whole card.
    Column(
        modifier = modifier
            .background(if (selected) Color(0x18FF9D24) else Color(0x0AFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) Color(0x88FF9D24) else Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(title, color = AppColors.dark.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The selected card adds a "current" prefix and an accent colour. maxLines=2 with an
        // ellipsis keeps both cards from growing past two subtitle lines.
        Text(
            text = if (selected) "当前 · $subtitle" else subtitle,
            color = if (selected) AppColors.dark.accentSecondary else AppColors.dark.textSecondary,
            fontSize = 10.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun MoreButton(title: String, subtitle: String, onClick: () -> Unit, danger: Boolean = false) {
    // danger switches the background, border, title and arrow colours together, and the click
    // handling stays the same.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (danger) Color(0x18F04438) else Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, if (danger) Color(0x55F04438) else Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted text column takes the width left after the arrow, so the arrow stays at the
        // right edge. The subtitle is cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (danger) Color(0xFFFFD9D5) else AppColors.dark.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = AppColors.dark.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The arrow only marks the row; the whole row handles the click.
        Text("›", color = if (danger) AppColors.dark.statusError else AppColors.dark.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
