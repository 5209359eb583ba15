/*
 * Shows three switches for the transmit, receive and network tone groups, and stores each choice
 * through PttTonePreferences as soon as it flips. The screen reads the stored values into local
 * Compose state. It then draws a title, a fixed note and one ToneSwitchRow per group. Each row
 * passes the new value to a lambda that updates the state and writes the preference. A Done button
 * calls onBack.
 */
package com.quatatro.ptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.audio.PttTonePreferences
import com.quatatro.ptt.ui.components.AppSwitch
import com.quatatro.ptt.ui.theme.AppColors

/**
 * The three tone switches of PttTonePreferences. Each switch writes through at once; emergency and
 * warning tones have no switch and always play.
 */
@Composable
fun ToneSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Each flag is read from preferences once, when the screen enters composition, and is then
    // held by remember without keys. A value changed elsewhere while the screen is shown appears
    // only after it leaves and re-enters composition.
    var pttTones by remember { mutableStateOf(PttTonePreferences.isPttTonesEnabled(context)) }
    var receiveTones by remember { mutableStateOf(PttTonePreferences.isReceiveTonesEnabled(context)) }
    var networkTones by remember { mutableStateOf(PttTonePreferences.isNetworkTonesEnabled(context)) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp)
            .testTag("b093-tone-settings"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("提示音设置", color = AppColors.dark.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("紧急报警与发射保护提示音始终播放。", color = AppColors.dark.textSecondary, fontSize = 12.sp)
        ToneSwitchRow("发射提示音", "按下、松开与抢麦失败", pttTones) {
            // Local state changes first so the switch redraws at once. The stored preference
            // follows in the same click, so nothing is lost if the user leaves right away.
            pttTones = it
            PttTonePreferences.setPttTonesEnabled(context, it)
        }
        ToneSwitchRow("接收提示音", "对方开始与结束讲话、单呼来电", receiveTones) {
            receiveTones = it
            PttTonePreferences.setReceiveTonesEnabled(context, it)
        }
        ToneSwitchRow("网络提示音", "进入频道、断线、重连与网络变差", networkTones) {
            networkTones = it
            PttTonePreferences.setNetworkTonesEnabled(context, it)
        }
        // Every switch has already saved itself, so leaving needs no extra save step.
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("完成") }
    }
}

@Composable
private fun ToneSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Stateless row: the caller owns checked. The switch moves only when the caller writes the new
    // value back in onCheckedChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the switch leaves. Long subtitles wrap
        // instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = AppColors.dark.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = AppColors.dark.textSecondary, fontSize = 11.sp)
        }
        AppSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
