/*
 * Renders a scrollable diagnostics page that reads device state straight from system services on
 * each composition: microphone and notification permission, battery-optimization exemption,
 * network transport and audio outputs. It shows these next to the backend version text and
 * microphone-check progress collected from DiagnosticsViewModel's state flow. Active checks start
 * only on button taps: a microphone recording check that requests RECORD_AUDIO first when needed,
 * replay or deletion of the sample, and a short test tone on the current output route. The backend
 * version is requested once on entry, and the sample is deleted whenever the screen leaves
 * composition.
 */
package com.quatatro.ptt.ui.diagnostics

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.UUID

@Composable
fun DiagnosticsScreen(
    roomListeningActive: Boolean = false,
    onBack: () -> Unit,
    vm: DiagnosticsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    // The permission and battery checks are not remembered, so each recomposition evaluates them
    // again and they pick up changes such as a newly granted permission.
    val microphoneAllowed = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // Below Android 13 (TIRAMISU) notifications need no runtime permission, so the row reports
    // allowed without querying NotificationManagerCompat.
    val notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val batteryUnrestricted = powerManager.isIgnoringBatteryOptimizations(context.packageName)
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Re-read the output devices whenever the microphone check state changes.
    val audioOutputDescription = remember(state.microphoneCheck) {
        describeAudioOutputs(audioManager)
    }
    // With no key, the preferences lookup runs once per entry into composition, and the ID stays
    // the same across visits because it is persisted.
    val anonymousDiagnosticId = remember { installationDiagnosticId(context) }
    // A denial leaves the state unchanged and only a grant starts the check, so one tap both asks
    // for the permission and starts recording.
    val microphoneLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) vm.startMicrophoneCheck()
    }
    // Keying on Unit ties disposal to leaving the screen rather than to any state change, so the
    // sample is deleted when this composition is torn down.
    DisposableEffect(Unit) {
        onDispose { vm.deleteMicrophoneSample() }
    }
    // Runs once when the screen enters composition, and versionText then shows whatever state the
    // view model emits afterwards.
    LaunchedEffect(Unit) {
        vm.loadBackendVersion()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("诊断", color = Color.White, fontWeight = FontWeight.Bold)
        Text("检测仅在点击后开始。离开页面将删除本地麦克风样本。", color = Color(0xFFAAAAAA))

        DiagnosticSection("设备与权限") {
            DiagnosticRow(
                "麦克风权限",
                if (microphoneAllowed) "已允许" else "未允许",
            )
            DiagnosticRow(
                "通知权限",
                if (notificationsAllowed) "已允许" else "未允许",
            )
            DiagnosticRow(
                "后台守听",
                if (batteryUnrestricted) "系统未限制电池使用" else "可能受系统电池策略限制",
            )
            DiagnosticRow("音频输出", audioOutputDescription)
        }

        // Only manufacturers matched by isColorOsFamily get this background-protection hint, and
        // other devices never show the section.
        if (Build.MANUFACTURER.isColorOsFamily()) {
            DiagnosticSection("ColorOS 后台保护") {
                Text(
                    "开启后台活动与自启动，防止息屏或切后台后漏听新消息。路径因系统版本略有不同，仍以系统设置为准。",
                    color = Color(0xFFAAAAAA),
                )
            }
        }

        DiagnosticSection("连接与版本") {
            DiagnosticRow("网络", networkDescription(context))
            DiagnosticRow("频道连接", "进入频道后由对讲会话实时记录；本页不显示推测状态")
            DiagnosticRow("服务版本", state.versionText, monospace = true)
            DiagnosticRow("App 版本", "v11.56 (68)")
            DiagnosticRow("版本标识", "poc-20260926-a16b25824c32", monospace = true)
            DiagnosticRow("诊断编号", anonymousDiagnosticId, monospace = true)
        }

        DiagnosticSection("主动音频检测") {
            if (roomListeningActive) {
                Text(
                    "频道守听中，停止守听后可进行主动音频检测。",
                    color = Color(0xFFFFC464),
                )
            }
            Text(microphoneCheckText(state.microphoneCheck), color = Color(0xFFAAAAAA))
            // Disabled while room listening is active or a recording or playback is running, so a
            // new check can start from Idle, Ready or Failed.
            OutlinedButton(
                onClick = {
                    if (microphoneAllowed) {
                        vm.startMicrophoneCheck()
                    } else {
                        microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !roomListeningActive &&
                    state.microphoneCheck !is MicrophoneCheckState.Recording &&
                    state.microphoneCheck !is MicrophoneCheckState.Playing,
            ) { Text("开始检测 3 秒麦克风") }
            // Replay is blocked while room listening is active, but delete stays enabled so the
            // sample can always be discarded.
            if (state.canReplay) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = vm::playMicrophoneSample,
                        modifier = Modifier.weight(1f),
                        enabled = !roomListeningActive,
                    ) { Text("本地回放") }
                    OutlinedButton(
                        onClick = vm::deleteMicrophoneSample,
                        modifier = Modifier.weight(1f),
                    ) { Text("删除样本") }
                }
            }
            // Plays directly from the screen without the view model, so it never changes
            // microphoneCheck or canReplay.
            OutlinedButton(
                onClick = { playCurrentRouteTestTone() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !roomListeningActive,
            ) { Text("播放测试音") }
            Text(
                "测试音遵循系统当前输出路线；没有连接蓝牙或耳机时不会显示为可用。",
                color = Color(0xFFAAAAAA),
            )
        }

        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("返回") }
    }
}

/**
 * Stacks a highlighted bold title above the caller's content in one Column with 8 dp spacing
 * between children.
 */
@Composable
private fun DiagnosticSection(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Color(0xFFFFC464), fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Each row is a rounded dark card with the title above the value, and monospace is used for IDs
 * and version strings so their characters line up.
 */
@Composable
private fun DiagnosticRow(
    title: String,
    value: String,
    monospace: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF151515), RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(
            value,
            color = Color(0xFFAAAAAA),
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
        )
    }
}

/**
 * OPPO's ColorOS also runs on OnePlus and realme phones; all three get the ColorOS hint.
 */
private fun String.isColorOsFamily(): Boolean =
    lowercase() in setOf("oppo", "oneplus", "realme")

/**
 * The when has no else branch, so every MicrophoneCheckState variant must be listed here, and a
 * new state will not compile until it gets a label. Failed displays its own message unchanged.
 */
private fun microphoneCheckText(state: MicrophoneCheckState): String = when (state) {
    MicrophoneCheckState.Idle -> "尚未检测"
    MicrophoneCheckState.Recording -> "正在录制短样本，请正常说话…"
    MicrophoneCheckState.Playing -> "正在本地回放…"
    is MicrophoneCheckState.Ready -> "已录制短样本，可本地回放确认麦克风和当前输出"
    is MicrophoneCheckState.Failed -> state.message
}

/**
 * Returns the stored ID if one exists and otherwise generates one. take(12) on a UUID string keeps
 * 8 hex digits, the first hyphen and 3 more hex digits, as in "1b4e28ba-2fa". apply() writes
 * asynchronously, but the new value is returned at once.
 */
private fun installationDiagnosticId(context: Context): String {
    val preferences = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
    preferences.getString("anonymous_id", null)?.let { return it }
    val generated = UUID.randomUUID().toString().take(12)
    preferences.edit().putString("anonymous_id", generated).apply()
    return generated
}

private fun networkDescription(context: Context): String {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network returns the unavailable text, and an active network with no readable
    // capabilities returns the unknown-status text.
    val activeNetwork = manager.activeNetwork ?: return "不可用，请检查网络"
    val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return "状态未知"
    // Checks run in order, so a network reporting both Wi-Fi and cellular transport is labelled
    // Wi-Fi, and any transport not listed falls through to the generic connected label.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi 已连接"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "蜂窝网络已连接"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "有线网络已连接"
        else -> "网络已连接"
    }
}

private fun describeAudioOutputs(audioManager: AudioManager): String {
    // mapNotNull drops unlisted device types. Several types share one label, and distinct()
    // collapses the repeats, so a speaker plus Bluetooth SCO and A2DP devices gives "扬声器、蓝牙".
    val labels = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .mapNotNull { device ->
            when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "扬声器"
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET -> "有线/USB 耳机"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> "蓝牙"
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "听筒"
                else -> null
            }
        }
        .distinct()
    // When no listed output type is present, the fallback label is shown instead of an empty
    // string.
    return labels.ifEmpty { listOf("未识别到可用输出") }.joinToString("、")
}

private fun playCurrentRouteTestTone() {
    // Uses the music stream at volume 70 so the tone follows the current output route. The beep
    // lasts 500 ms, and release is posted 700 ms later, leaving 200 ms after the tone ends before
    // the generator is freed.
    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 500)
    Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 700L)
}
