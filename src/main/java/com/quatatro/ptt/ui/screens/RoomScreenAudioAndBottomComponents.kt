/*
 * Holds the room screen's helpers for opening system settings, reporting battery-optimization
 * status, the network and channel-safety bottom sheets, the bottom action bar and a segmented
 * level meter. The settings helpers try a chain of intents and stop at the first one that starts,
 * catching every launch failure instead of throwing. All composables are stateless: the caller
 * passes in the current values and text, and each tap is reported only through a callback, so a
 * selection moves only when the caller passes new values. The meter clamps a level, asks
 * BottomVuMeterModel how many segments to light and which ones, and colours each lit segment by
 * the band the model returns.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.theme.AppColors

/**
 * Launches the Bluetooth settings screen and falls back to the general settings screen when that
 * launch throws. FLAG_ACTIVITY_NEW_TASK lets this work from a non-Activity context.
 */
fun OpenBluetoothSettings(context: android.content.Context) {
    val opened = runCatching {
        context.startActivity(
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    // If the general settings screen also fails to start, the exception is swallowed and the
    // caller gets no signal.
    if (opened.isFailure) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

fun OpenBackgroundProtectionSettings(context: android.content.Context) {
    // Ask for the exemption directly first; otherwise fall back through ever more general settings screens.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // The direct exemption request is skipped when the app is already exempt. A missing
    // PowerManager counts as not exempt, so the request is still tried.
    if (powerManager == null || !powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
        val requested = runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // A successful launch ends here. A thrown failure falls through to the app details screen
        // below.
        if (requested.isSuccess) return
    }

    // Reached either when the app is already exempt or when the direct request failed. From here
    // the order is app details, then the battery optimization list, then general settings, each
    // tried only if the previous one threw.
    val appDetails = runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    if (appDetails.isFailure) {
        val batterySettings = runCatching {
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // The last fallback's own failure is discarded, so the call can end with no screen shown.
        if (batterySettings.isFailure) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}

/**
 * Builds the one-line status shown in the network sheet's background-protection row. There are
 * three outcomes: a cannot-determine message when there is no PowerManager, an allowed message
 * when the app is exempt, and otherwise a warning that names the device maker.
 */
fun BackgroundProtectionText(context: android.content.Context): String {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        ?: return "无法判断，请检查系统后台设置"
    if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
        return "已允许后台运行"
    }
    // A blank Build.MANUFACTURER is replaced by a generic phrase so the warning never starts with
    // an empty name.
    val manufacturer = Build.MANUFACTURER.ifBlank { "当前手机" }
    return "$manufacturer 可能限制后台，建议设为不限制"
}

/**
 * Draws a full-width tappable row whose highlight, dot colour and trailing "current" label depend
 * only on the selected flag the caller passes. Tapping calls onClick and does not change the
 * selection itself.
 */
@Composable
fun AudioChoice(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // These selected and unselected fill and border colours match SafetyOption and the
    // highlighted ActionButton, so change them together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) Color(0x18FF9D24) else Color(0x0FFFFFFF),
                RoundedCornerShape(8.dp)
            )
            .border(
                1.dp,
                if (selected) Color(0x66FF9D24) else Color(0x1FFFFFFF),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .background(if (selected) AppColors.dark.accent else Color(0xFF6B6258), CircleShape)
        )
        // weight(1f) gives the text column all remaining width, which keeps the trailing label
        // pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                fontSize = 15.sp,
                color = AppColors.dark.textPrimary,
                fontWeight = FontWeight.Bold
            )
            Text(
                subtitle,
                fontSize = 12.sp,
                color = AppColors.dark.textSecondary
            )
        }
        // The trailing label appears only on the selected row. Unselected rows have nothing after
        // the text column.
        if (selected) {
            Text(
                "当前",
                fontSize = 12.sp,
                color = AppColors.dark.accentSecondary,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shows connection, quality, latency and background status as label/value rows, with three buttons
 * that only invoke callbacks. The sheet never closes or navigates by itself; onClose and the other
 * callbacks must do that.
 */
@Composable
fun NetworkSheet(
    connectionStatusText: String,
    connectionQualityText: String,
    rttText: String,
    backgroundListening: Boolean,
    backgroundProtectionText: String,
    onOpenBackgroundSettings: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("网络与后台保护", fontSize = 20.sp, color = AppColors.dark.textPrimary, fontWeight = FontWeight.Bold)
        Text("用于确认当前频道是否稳定在线；不会离开对讲。", fontSize = 12.sp, color = AppColors.dark.textSecondary)
        NetworkInfoRow("当前连接", connectionStatusText)
        NetworkInfoRow("网络质量", connectionQualityText)
        NetworkInfoRow("网络延迟", rttText)
        // backgroundListening picks one of two fixed descriptions. The values shown in the other
        // rows are passed in already formatted.
        NetworkInfoRow(
            "后台守听",
            if (backgroundListening) {
                "屏幕常亮、锁定竖屏，并开启后台守听，尽量保持频道收听"
            } else {
                "已关闭，息屏后由系统接管网络"
            }
        )
        NetworkInfoRow("后台保护", backgroundProtectionText)
        // The auto-recovery row always shows the same fixed text and does not depend on any
        // parameter.
        NetworkInfoRow("自动恢复", "断网、切网或回到前台后会尝试回到当前频道")
        Text(
            "如果长时间无法恢复，请检查系统后台、电池和网络权限。",
            fontSize = 12.sp,
            color = AppColors.dark.accentSecondary
        )
        OutlinedButton(
            onClick = onOpenBackgroundSettings,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = AppColors.dark.accentSecondary
            )
        ) {
            Text("保护设置")
        }
        OutlinedButton(
            onClick = onOpenDiagnostics,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("诊断")
        }
        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("关闭")
        }
    }
}

/**
 * Puts the label at the start and the value at the end via SpaceBetween. The value is clipped to
 * one line with an ellipsis, so long status strings are truncated rather than wrapped.
 */
@Composable
fun NetworkInfoRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 12.sp, color = AppColors.dark.textSecondary)
        Text(
            value,
            fontSize = 12.sp,
            color = AppColors.dark.textPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows the channel's transmit limit and emergency policy and offers fixed choices for each. Each
 * tap reports the chosen value through onSetTransmitProtection or onSetEmergencyPolicy. The
 * highlighted option changes only after the caller feeds the new values back in.
 */
@Composable
fun TransmitProtectionSheet(
    transmitLimitSeconds: Int?,
    emergencyAllowed: Boolean,
    emergencyLimitSeconds: Int,
    onSetTransmitProtection: (Int?) -> Unit,
    onSetEmergencyPolicy: (Boolean, Int) -> Unit,
    onClose: () -> Unit
) {
    // A null limit means the limit is off. For example, 60 produces a summary stating a 60s
    // maximum with a warning 5s before the end.
    val transmitSummary = transmitLimitSeconds?.let { "当前规则: 单次最长 ${it}s，结束前 5s 提示。" } ?: "当前规则: 已关闭。"
    val emergencySummary = if (emergencyAllowed) {
        "当前规则: 允许紧急报警，最长 ${emergencyLimitSeconds}s。"
    } else {
        "当前规则: 已关闭，成员滑动 SOS 时只会看到提示。"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.dark.bgSecondary)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("频道安全", fontSize = 20.sp, color = AppColors.dark.textPrimary, fontWeight = FontWeight.Bold)
        Text("管理员策略，影响本频道所有成员。", fontSize = 12.sp, color = AppColors.dark.textSecondary)

        Text("发射保护", fontSize = 14.sp, color = AppColors.dark.accentSecondary, fontWeight = FontWeight.Bold)
        Text(transmitSummary, fontSize = 13.sp, color = AppColors.dark.textSecondary)
        Text("可选单次最长 60s / 120s / 关闭。", fontSize = 12.sp, color = AppColors.dark.accentSecondary)
        // Selection uses exact equality, so a limit outside null/60/120 (for example 90) shows 90s
        // in the summary but marks no option as selected.
        SafetyOption(
            title = "关闭",
            subtitle = "不限制单次讲话时长",
            selected = transmitLimitSeconds == null
        ) { onSetTransmitProtection(null) }
        SafetyOption(
            title = "60 秒",
            subtitle = "默认保护，结束前 5 秒提示",
            selected = transmitLimitSeconds == 60
        ) { onSetTransmitProtection(60) }
        SafetyOption(
            title = "120 秒",
            subtitle = "较长讲话窗口，适合调度说明",
            selected = transmitLimitSeconds == 120
        ) { onSetTransmitProtection(120) }

        Spacer(modifier = Modifier.height(6.dp))
        Text("紧急报警", fontSize = 14.sp, color = AppColors.dark.accentSecondary, fontWeight = FontWeight.Bold)
        Text(emergencySummary, fontSize = 13.sp, color = AppColors.dark.textSecondary)
        Text(
            "自建频道默认开启；官方公共频道不可广播紧急报警。",
            fontSize = 12.sp,
            color = AppColors.dark.accentSecondary
        )
        // Turning emergencies off still sends 60 as the limit. This option is marked whenever
        // emergencyAllowed is false, whatever emergencyLimitSeconds holds.
        SafetyOption(
            title = "关闭",
            subtitle = "成员不能在本频道广播紧急报警",
            selected = !emergencyAllowed
        ) { onSetEmergencyPolicy(false, 60) }
        // Both allow options need emergencyAllowed plus an exact limit match, so an allowed policy
        // with any other limit highlights none of the three options.
        SafetyOption(
            title = "允许 · 60 秒",
            subtitle = "默认紧急时长，超时自动结束",
            selected = emergencyAllowed && emergencyLimitSeconds == 60
        ) { onSetEmergencyPolicy(true, 60) }
        SafetyOption(
            title = "允许 · 120 秒",
            subtitle = "更长紧急时长，适合调度场景",
            selected = emergencyAllowed && emergencyLimitSeconds == 120
        ) { onSetEmergencyPolicy(true, 120) }

        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("关闭", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws a selectable row shaped like AudioChoice, but the trailing label is always present and
 * switches between a selected and a choose wording. The subtitle is kept to one line.
 */
@Composable
fun SafetyOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) Color(0x18FF9D24) else Color(0x0FFFFFFF),
                RoundedCornerShape(8.dp)
            )
            .border(
                1.dp,
                if (selected) Color(0x66FF9D24) else Color(0x1FFFFFFF),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontSize = 13.sp, color = AppColors.dark.textPrimary, fontWeight = FontWeight.Bold)
            Text(
                subtitle,
                fontSize = 11.sp,
                color = AppColors.dark.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            if (selected) "已选" else "选择",
            fontSize = 12.sp,
            color = if (selected) AppColors.dark.accentSecondary else AppColors.dark.textSecondary,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Lays out four equal-width buttons. busy disables and dims all of them together, and none of them
 * is ever highlighted here.
 */
@Composable
fun BottomActions(
    busy: Boolean,
    onChannel: () -> Unit,
    onMembers: () -> Unit,
    onDirectCall: () -> Unit,
    onMore: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("b092-bottom-actions"),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        ActionButton("频道", Icons.AutoMirrored.Filled.ViewList, onChannel, Modifier.weight(1f), active = !busy)
        ActionButton("成员", Icons.Filled.People, onMembers, Modifier.weight(1f), active = !busy)
        ActionButton("单呼", Icons.Filled.Call, onDirectCall, Modifier.weight(1f), active = !busy)
        ActionButton("更多", Icons.Filled.MoreHoriz, onMore, Modifier.weight(1f), active = !busy)
    }
}

/**
 * highlighted changes only the fill and border, and active changes only clickability and tint. The
 * two flags are independent, so a button can be highlighted while disabled. The height is fixed at
 * 50dp whatever the modifier.
 */
@Composable
fun ActionButton(
    title: String,
    imageVector: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    active: Boolean = true
) {
    Column(
        modifier = modifier
            .height(50.dp)
            .background(if (highlighted) Color(0x18FF9D24) else Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, if (highlighted) Color(0x66FF9D24) else Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .clickable(enabled = active, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = title,
            modifier = Modifier.size(18.dp),
            tint = if (active) AppColors.dark.textPrimary else AppColors.dark.textSecondary
        )
        Text(
            title,
            fontSize = 12.sp,
            color = if (active) AppColors.dark.textPrimary else AppColors.dark.textSecondary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Returns the average of one segment's share of the samples, with the result clamped to 0..1. For
 * example, 10 samples in 4 segments at index 1 gives start 2 and end 5, so samples 2, 3 and 4 are
 * averaged. With 3 samples in 8 segments, index 2 gives start 0 and end 1, and the end is raised
 * to at least start+1.
 */
fun VuSegmentLevel(samples: FloatArray, index: Int, segments: Int): Float {
    // An empty array returns 0 before any index math, since lastIndex would be -1 there.
    if (samples.isEmpty()) return 0f
    // Average the slice of samples that falls into this segment; each segment covers at least one sample.
    val start = ((index.toFloat() / segments.toFloat()) * samples.size).toInt()
        .coerceIn(0, samples.lastIndex)
    val end = (((index + 1).toFloat() / segments.toFloat()) * samples.size).toInt()
        .coerceIn(start + 1, samples.size)
    var sum = 0f
    for (i in start until end) {
        // Each sample is clamped before summing, so a negative value counts as 0 and a value above
        // 1 counts as 1.
        sum += samples[i].coerceIn(0f, 1f)
    }
    // end is at least start+1 after the coerceIn, so the divisor is never zero.
    return (sum / (end - start)).coerceIn(0f, 1f)
}

/**
 * Delegates to BottomVuMeterModel.isSegmentLit, so which indices light for a given count is
 * decided there.
 */
fun CenterOutVuLit(
    index: Int,
    activeSegments: Int,
    segments: Int
): Boolean = BottomVuMeterModel.isSegmentLit(index, activeSegments, segments)

/**
 * Delegates to BottomVuMeterModel.normalize, which combines the samples, fallbackLevel and the
 * active flag into one level.
 */
fun NormalizeVuLevel(
    samples: FloatArray,
    fallbackLevel: Float,
    active: Boolean
): Float = BottomVuMeterModel.normalize(samples, fallbackLevel, active)

/**
 * Maps the band that BottomVuMeterModel assigns to each index onto a fixed red, yellow or green
 * colour.
 */
fun VuSegmentColor(index: Int, segments: Int): Color =
    when (BottomVuMeterModel.segmentBand(index, segments)) {
        BottomVuMeterModel.Band.Red -> Color(0xFFEF4B3F)
        BottomVuMeterModel.Band.Yellow -> Color(0xFFF0C245)
        BottomVuMeterModel.Band.Green -> Color(0xFF31CC70)
    }

/**
 * Draws a strip of 44 segments. When inactive, every segment uses the unlit colour.
 */
@Composable
fun ThinVuLed(
    level: Float,
    fallbackLevel: Float,
    active: Boolean
) {
    // This count is passed both to activeSegments and to every per-segment call, so changing it
    // here keeps all of them consistent.
    val segmentCount = 44
    val displayLevel = if (active) {
        // A noticeable fallback level keeps a minimum number of segments lit.
        val fallbackFloor = if (fallbackLevel > 0.02f) {
            (fallbackLevel * 2.2f).coerceIn(0.16f, 1f)
        } else {
            0f
        }
        maxOf(level.coerceIn(0f, 1f), fallbackFloor)
    } else {
        0f
    }
    // BottomVuMeterModel turns the 0..1 level into the number of lit segments for this strip.
    val activeSegments = BottomVuMeterModel.activeSegments(displayLevel, segmentCount)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .testTag("b092-thin-vu-led"),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every segment has weight 1, so all 44 split the row width equally after the 2dp
            // gaps. Lit segments take their band colour, and unlit ones share one dark colour.
            repeat(segmentCount) { index ->
                val lit = CenterOutVuLit(index, activeSegments, segmentCount)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(6.dp)
                        .background(
                            color = if (lit) {
                                VuSegmentColor(index, segmentCount)
                            } else {
                                Color(0xFF243029)
                            },
                            shape = RoundedCornerShape(2.dp)
                        )
                )
            }
        }
    }
}
