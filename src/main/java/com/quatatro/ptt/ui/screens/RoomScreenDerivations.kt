/*
 * Turns the room's talk, emergency, direct-call and connection flags into display values for the
 * room screen: ring state, button label, badge, signal level, status texts, and the speaker title
 * with its hint. Each derive function is pure and takes everything as parameters, so callers can
 * recompute on any state change in any order. Every field is picked by a when chain checked top to
 * bottom, where the first true case wins. Talk and emergency cases are tested before connection
 * state. Both status texts come from the one private mapping above.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.ui.components.PttRingState

/** 连接状态文案（与 [PttLiveKitManager.ConnState] 一一对应）。 */
private fun roomConnectionStatusText(state: PttLiveKitManager.ConnState): String = when (state) {
    PttLiveKitManager.ConnState.IDLE -> "未连接"
    PttLiveKitManager.ConnState.CONNECTING -> "连接中…"
    PttLiveKitManager.ConnState.CONNECTED -> "已连接"
    PttLiveKitManager.ConnState.RECONNECTING -> "重连中…"
    PttLiveKitManager.ConnState.DISCONNECTED -> "已断开"
    PttLiveKitManager.ConnState.FAILED -> "连接失败"
}

/** RoomScreen PTT main button, badge and ring mapping. */
internal fun deriveRoomPttDisplay(
    directCallLocalPressing: Boolean,
    remoteEmergencyReceiving: Boolean,
    emergencyActive: Boolean,
    isSpeaking: Boolean,
    someoneElseSpeaking: Boolean,
    directCallActive: Boolean,
    pressMode: PttPressMode,
    connectionState: PttLiveKitManager.ConnState,
    localLevel: Float,
    remoteLevel: Float,
    fallbackRingState: PttRingState,
): RoomPttDisplay {
    // Press mode only changes wording: toggle mode asks for a tap, hold mode asks to press and
    // release.
    val toggleMode = pressMode == PttPressMode.TOGGLE
    // The ring ignores the emergency and connection flags. When no direct-call or speaking case
    // matches, the caller's fallbackRingState is used. An active direct call with nobody speaking
    // always yields idle, whatever the fallback holds.
    val ring = when {
        directCallLocalPressing -> PttRingState.txPressedStable
        directCallActive && someoneElseSpeaking -> PttRingState.receiving
        directCallActive -> PttRingState.idle
        isSpeaking -> PttRingState.txPressedStable
        else -> fallbackRingState
    }
    // Remote emergency receiving is tested before emergencyActive, so when both are true the
    // receiving label shows. Connection states come after every talk state, so a user who is
    // speaking while reconnecting still sees the end-talk label.
    val mainButtonLabel = when {
        directCallLocalPressing -> if (toggleMode) "点按结束" else "松手结束"
        remoteEmergencyReceiving -> "紧急接收中"
        emergencyActive -> "紧急中"
        isSpeaking -> if (toggleMode) "点按结束" else "松手结束"
        someoneElseSpeaking -> "正在接收"
        directCallActive -> if (toggleMode) "点按讲话" else "按住说话"
        connectionState == PttLiveKitManager.ConnState.RECONNECTING -> "正在重连"
        connectionState == PttLiveKitManager.ConnState.CONNECTING -> "正在连接"
        connectionState == PttLiveKitManager.ConnState.DISCONNECTED ||
            connectionState == PttLiveKitManager.ConnState.FAILED -> "暂不能讲"
        toggleMode -> "点按讲话"
        else -> "按住说话"
    }
    // The badge has no direct-call cases. During a direct call it shows the emergency, speaking or
    // connection badge, and falls back to the plain PTT badge when connected and idle.
    val badgeText = when {
        emergencyActive -> "紧急中"
        isSpeaking -> "发射中"
        someoneElseSpeaking -> "接收中"
        connectionState == PttLiveKitManager.ConnState.CONNECTING -> "连接中"
        connectionState == PttLiveKitManager.ConnState.RECONNECTING -> "重连中"
        connectionState == PttLiveKitManager.ConnState.DISCONNECTED ||
            connectionState == PttLiveKitManager.ConnState.FAILED -> "暂不可用"
        else -> "PTT"
    }
    // Local pressing in a direct call is floored at 0.72, so a mic level of 0.1 shows 0.72 while
    // 0.9 stays 0.9. Emergency states use fixed levels. Connecting and reconnecting show 0.35.
    // Every other case shows 0.08, including IDLE, DISCONNECTED and FAILED.
    val level = when {
        directCallLocalPressing -> localLevel.coerceAtLeast(0.72f)
        remoteEmergencyReceiving -> 0.82f
        emergencyActive -> 1f
        isSpeaking -> localLevel
        someoneElseSpeaking -> remoteLevel
        connectionState == PttLiveKitManager.ConnState.RECONNECTING ||
            connectionState == PttLiveKitManager.ConnState.CONNECTING -> 0.35f
        else -> 0.08f
    }
    return RoomPttDisplay(
        ringState = ring,
        centerText = mainButtonLabel,
        centerSubtitle = badgeText,
        signalLevel = level,
    )
}

/** 单呼期间屏蔽网络状态时，对外显示为已连接。 */
internal fun deriveRoomConnectionDisplay(
    connectionState: PttLiveKitManager.ConnState,
    directCallNetworkUiSuppressed: Boolean,
): RoomConnectionDisplay {
    // While suppressed, any state other than CONNECTED, for example RECONNECTING, is shown as
    // CONNECTED for the channel. connectionStatusText still uses the real state, so the two texts
    // can differ.
    val displayState = if (directCallNetworkUiSuppressed &&
        connectionState != PttLiveKitManager.ConnState.CONNECTED
    ) {
        PttLiveKitManager.ConnState.CONNECTED
    } else {
        connectionState
    }
    return RoomConnectionDisplay(
        connectionStatusText = roomConnectionStatusText(connectionState),
        channelState = displayState,
        channelStatusText = roomConnectionStatusText(displayState),
    )
}

/** RoomScreen 当前讲话人标题与 PTT 提示文案。 */
internal fun deriveRoomTalkDisplay(
    directCallActive: Boolean,
    directCallLocalPressing: Boolean,
    directCallPeerName: String?,
    remoteEmergencyReceiving: Boolean,
    emergencyActive: Boolean,
    emergencyInitiator: String?,
    isSpeaking: Boolean,
    someoneElseSpeaking: Boolean,
    remoteSpeakerDisplayName: String,
    groupName: String,
    currentAccountDisplay: String,
    pressMode: PttPressMode,
    connectionState: PttLiveKitManager.ConnState,
): RoomTalkDisplay {
    // An active direct call outranks every other case, even emergency. Within it, local pressing
    // beats peer speaking, and a null peer name falls back to a generic word. The emergency title
    // uses the initiator, or the remote speaker name when the initiator is null.
    val activeSpeakerTitle = when {
        directCallActive -> when {
            directCallLocalPressing -> "正在讲话"
            someoneElseSpeaking -> "${directCallPeerName ?: "对方"} 正在讲话"
            else -> "等待讲话"
        }
        emergencyActive -> "${emergencyInitiator ?: remoteSpeakerDisplayName} 发起紧急呼叫"
        isSpeaking -> "我正在讲话"
        someoneElseSpeaking -> "$remoteSpeakerDisplayName 正在讲话"
        connectionState == PttLiveKitManager.ConnState.RECONNECTING -> "正在重连"
        connectionState == PttLiveKitManager.ConnState.CONNECTING -> "正在连接频道"
        connectionState == PttLiveKitManager.ConnState.DISCONNECTED ||
            connectionState == PttLiveKitManager.ConnState.FAILED -> "正在恢复连接"
        else -> "当前无人发言"
    }

    // In a direct call, only local pressing in toggle mode gets a hint. Every other direct-call
    // case gives an empty subtitle.
    val pttHint = when {
        directCallActive -> when {
            directCallLocalPressing && pressMode == PttPressMode.TOGGLE -> "再点一次结束讲话"
            directCallLocalPressing -> ""
            else -> ""
        }
        remoteEmergencyReceiving -> "正在接收现场声音"
        emergencyActive -> "现场声音正在传输"
        isSpeaking -> if (pressMode == PttPressMode.TOGGLE) "再点一次结束" else "松手立即结束"
        someoneElseSpeaking -> "来自 $groupName"
        connectionState == PttLiveKitManager.ConnState.RECONNECTING -> "暂不能讲话, 按下会提示忙音"
        connectionState == PttLiveKitManager.ConnState.CONNECTING -> "请稍候"
        connectionState == PttLiveKitManager.ConnState.DISCONNECTED ||
            connectionState == PttLiveKitManager.ConnState.FAILED -> "请检查网络"
        else -> "当前账号 $currentAccountDisplay · 等待讲话"
    }

    return RoomTalkDisplay(
        title = activeSpeakerTitle,
        subtitle = pttHint,
    )
}
