/*
 * Renders a bottom-sheet form for creating a channel and hands the collected settings back through
 * a callback, without touching any network or storage itself. CreateGroupDialog owns four pieces
 * of local state: the name, the public flag, the transmit protection seconds and the join policy.
 * Each control writes into one of them, and recomposition redraws the labels and highlights that
 * depend on it. The private helpers below are stateless and only draw what they are given;
 * ProtectionChoice reports taps through its onClick lambda. Nothing leaves the dialog until the
 * confirm button calls onConfirm with the trimmed name and the current values.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.quatatro.ptt.ui.components.Button
import com.quatatro.ptt.ui.components.ButtonSize
import com.quatatro.ptt.ui.components.ButtonVariant
import com.quatatro.ptt.ui.components.Sheet
import com.quatatro.ptt.ui.components.AppSwitch
import com.quatatro.ptt.ui.components.TextField

/**
 * All form state is held in remember, so it resets whenever this dialog leaves composition. Sheet
 * is always passed visible = true, which means the caller shows or hides the dialog by including or
 * omitting it. Cancel and sheet dismissal both go through onDismiss.
 */
@Composable
fun CreateGroupDialog(
    onDismiss: () -> Unit,
    onConfirm: (name: String, isPublic: Boolean, transmitProtectionSeconds: Int?, joinPolicy: String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(false) }
    // Defaults to 60, and null means protection is off. Only the three choices below write this
    // value, so it only ever holds null, 60 or 120.
    var transmitProtectionSeconds by remember { mutableStateOf<Int?>(60) }
    // The join policy is kept as a string. This dialog only ever sets it to "open" or "approval";
    // it starts as "open" and is passed to onConfirm unchanged.
    var joinPolicy by remember { mutableStateOf("open") }
    Sheet(visible = true, onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF0B0B0B))
                .padding(24.dp)
                .testTag("b093-create-channel-sheet"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SheetTitle("新建频道", "创建后会直接进入频道，可马上邀请成员。")
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0x0FFFFFFF), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The field stores the raw text, including leading and trailing spaces. Trimming
                // happens only when the confirm button decides whether it is enabled and when it
                // submits.
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    label = "频道名称",
                    placeholder = "如 夜班车队、机场接送、调度中心",
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("发射保护", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each choice is highlighted by comparing the shared state with its own
                        // value, so exactly one is selected at a time. The equal weights split the
                        // row into three equal widths.
                        ProtectionChoice(
                            label = "关闭",
                            selected = transmitProtectionSeconds == null,
                            modifier = Modifier.weight(1f),
                        ) { transmitProtectionSeconds = null }
                        ProtectionChoice(
                            label = "60 秒",
                            selected = transmitProtectionSeconds == 60,
                            modifier = Modifier.weight(1f),
                        ) { transmitProtectionSeconds = 60 }
                        ProtectionChoice(
                            label = "120 秒",
                            selected = transmitProtectionSeconds == 120,
                            modifier = Modifier.weight(1f),
                        ) { transmitProtectionSeconds = 120 }
                    }
                    Text("默认 60 秒，避免误触或长时间占麦。", color = Color(0xFFAAA197), fontSize = 11.sp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("频道规则", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    ChannelRuleRow("SOS 紧急报警", "自建频道默认开启，可在频道安全中关闭")
                    // This row's text is derived from isPublic, so flipping the public switch
                    // below also rewrites it.
                    ChannelRuleRow("加入方式", if (isPublic) "公开搜索加入" else "凭 6 位频道码加入")
                    ChannelRuleRow("管理员", "创建者将成为频道主")
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0x0FFFFFFF), RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("加入需审批", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (joinPolicy == "approval") "新成员加入前需频道主或管理员同意" else "新成员可直接加入频道",
                            color = Color(0xFFAAA197),
                            fontSize = 11.sp,
                        )
                    }
                    // The switch maps its Boolean to the string policy: checked writes "approval"
                    // and unchecked writes "open". Its checked state is read back by string
                    // comparison, so any value other than "approval" shows as off.
                    AppSwitch(
                        checked = joinPolicy == "approval",
                        onCheckedChange = { joinPolicy = if (it) "approval" else "open" },
                    )
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0x0FFFFFFF), RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("公开频道", color = Color(0xFFFFF8ED), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (isPublic) "可被搜索发现" else "不可搜索，仅凭频道码或邀请加入",
                            color = Color(0xFFAAA197),
                            fontSize = 11.sp,
                        )
                    }
                    AppSwitch(
                        checked = isPublic,
                        onCheckedChange = { isPublic = it },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Md,
                    text = "取消",
                )
                // The confirm button is enabled only when the trimmed name has a non-space
                // character. For example, "  Ops  " is submitted as "Ops", while all-space input
                // leaves the button disabled, so onConfirm never receives an empty name.
                Button(
                    onClick = { onConfirm(name.trim(), isPublic, transmitProtectionSeconds, joinPolicy) },
                    modifier = Modifier.weight(1f),
                    variant = ButtonVariant.Primary,
                    size = ButtonSize.Md,
                    enabled = name.trim().isNotBlank(),
                    text = "创建并进入",
                )
            }
        }
    }
}

/**
 * Draws one read-only label and value pair. The 0.9 and 1.6 weights give the label 0.9/2.5 of the
 * width left after padding, about 36 percent, and give the value the remaining 64 percent.
 */
@Composable
private fun ChannelRuleRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(9.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(9.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(0.9f), color = Color(0xFFFFC464), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(value, modifier = Modifier.weight(1.6f), color = Color(0xFFAAA197), fontSize = 11.sp)
    }
}

/**
 * Stacks a large bold title above a smaller grey subtitle, 5 dp apart, to match the sheet's other
 * text colors.
 */
@Composable
private fun SheetTitle(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = Color(0xFFFFF8ED), fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Color(0xFFAAA197), fontSize = 12.sp)
    }
}

/**
 * Draws one segmented option whose look depends only on selected. It holds no state, so the caller
 * must update its own value in onClick for the highlight to move.
 */
@Composable
private fun ProtectionChoice(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so its weight sizes the whole chip. Because clickable is
    // applied before padding, the padded inner area also responds to taps.
    Row(
        modifier
            .background(
                if (selected) Color(0x18FF9D24) else Color(0x0FFFFFFF),
                RoundedCornerShape(8.dp),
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
        // A selected label turns bold as well as amber, matching the tinted border, so the
        // selection shows through weight as well as color.
        Text(
            label,
            color = if (selected) Color(0xFFFFC464) else Color(0xFFAAA197),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
