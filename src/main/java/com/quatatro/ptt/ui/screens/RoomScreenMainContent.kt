/*
 * Builds the main body of a push-to-talk room screen in Jetpack Compose from one shared
 * RoomScreenScope. RoomMainColumn derives a RoomMainDisplay from the scope once per recomposition
 * and hands it to the header, PTT ring zone and talk/actions sections. Those sections also read
 * scope fields directly and write UI flags back into it, such as sheet visibility, pending actions
 * and the channel event message. Press and release gestures on the PttRing go through remembered
 * callbacks, which route each gesture to the direct-call view model or the channel view model
 * based on press mode and call state. RoomConnectionOverlay is separate and draws a full-screen
 * layer while joining or after joining fails.
 */
package com.quatatro.ptt.ui.screens

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.R
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.ui.components.PttRing
import com.quatatro.ptt.ui.identity.IdentityDisplay
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.vm.PttUiState
import kotlinx.coroutines.launch

@Composable
internal fun rememberRoomPttInputCallbacks(
    state: RoomPttInputState,
    actions: RoomPttInputActions,
): RoomPttInputCallbacks {
    // The callbacks are created once and always read the latest state and actions.
    val currentState by rememberUpdatedState(state)
    val currentActions by rememberUpdatedState(actions)

    return remember {
        RoomPttInputCallbacks(
            onPress = press@{
                // Both values are copied into locals so that one press decision reads a single
                // consistent pair of state and actions.
                val latestState = currentState
                val latestActions = currentActions

                // While a required update blocks input, a press is rejected unless it would end a
                // transmission already under way (a local direct-call press or channel Speaking).
                // A rejected press records no timestamp and triggers no action.
                if (
                    latestState.requiredUpdateBlocking &&
                    !latestState.directCallLocalPressing &&
                    latestState.channelState !is PttUiState.Speaking
                ) {
                    latestActions.onBlocked()
                    return@press
                }

                // The timestamp is stored for every accepted press before routing, including
                // toggle taps that end a transmission.
                latestActions.onPressTimestamp()

                // Branch order matters: both direct-call cases come first, so channel actions are
                // never called while a direct call is active. In TOGGLE mode, a tap with local
                // pressing true releases, and with it false it presses. In HOLD mode, a press
                // during a direct call calls onDirectPress.
                when {
                    latestState.directCallActive &&
                        latestState.pressMode == PttPressMode.TOGGLE &&
                        latestState.directCallLocalPressing -> latestActions.onDirectRelease()

                    latestState.directCallActive -> latestActions.onDirectPress()

                    // A TOGGLE tap while the channel is Speaking plays the release tone and then
                    // releases. Every other press, including all HOLD presses, starts a channel
                    // press.
                    latestState.pressMode == PttPressMode.TOGGLE &&
                        latestState.channelState is PttUiState.Speaking -> {
                        latestActions.onChannelReleaseTone()
                        latestActions.onChannelRelease()
                    }

                    else -> latestActions.onChannelPress()
                }
            },
            onRelease = release@{
                val latestState = currentState
                val latestActions = currentActions

                // Release acts only in HOLD mode. In TOGGLE mode, lifting the finger does nothing,
                // because the press callback both starts and ends transmission. Release does not
                // check the update block.
                when {
                    latestState.directCallActive &&
                        latestState.pressMode == PttPressMode.HOLD -> latestActions.onDirectRelease()

                    !latestState.directCallActive &&
                        latestState.pressMode == PttPressMode.HOLD -> {
                        // The release tone plays only if the channel reached Speaking. A hold that
                        // never started transmitting still calls onChannelRelease, but silently.
                        if (latestState.channelState is PttUiState.Speaking) {
                            latestActions.onChannelReleaseTone()
                        }
                        latestActions.onChannelRelease()
                    }
                }
            },
        )
    }
}

/**
 * A plain function of the scope, recomputed on every recomposition of RoomMainColumn. It holds no
 * state of its own.
 */
private fun deriveRoomMainDisplay(scope: RoomScreenScope): RoomMainDisplay {
    val channelIdentityLabel = channelIdentityLabel(scope.currentGroup)
    val groupName = scope.currentGroup?.name ?: "频道加载中"
    // The fallback online count is the remote participants plus the local user, so 2 remote
    // participants give 3. The member fallback is null when the owner-exit member list is empty.
    val fallbackOnlineCount = scope.remoteParticipantCount + 1
    val fallbackMemberCount = scope.ownerExitState.members.size
        .takeIf { it > 0 }
    // With no current group there are no resolved counts, so online and total both fall back to
    // fallbackOnlineCount and the header shows, for example, 3/3.
    val resolvedCounts = scope.currentGroup?.let { group ->
        RoomResolvedPresenceCounts(
            group,
            scope.presenceMap[group.id],
            true,
            fallbackOnlineCount,
            fallbackMemberCount,
        )
    }
    val onlineCount = resolvedCounts?.online ?: fallbackOnlineCount
    val totalCount = resolvedCounts?.total ?: fallbackOnlineCount
    // The empty-channel hint needs a CONNECTED channel, at most one online user (just the local
    // one) and no local transmission.
    val showIsolatedHint = scope.channelDisplayConnState == PttLiveKitManager.ConnState.CONNECTED &&
        onlineCount <= 1 && !scope.isSpeaking
    val screenWidth = scope.configuration.screenWidthDp.dp
    // The ring is 84% of the screen width, clamped. At 360dp the width gives 302.4, raised to 304.
    // At 400dp it gives 336. At 480dp it gives 403.2, capped at 372.
    val ringSize = (screenWidth * 0.84f).coerceIn(304.dp, 372.dp)
    val speaker = IdentityDisplay.speakerDisplayName(scope.ownerExitState.members, scope.remoteSpeaker)
    val ptt = deriveRoomPttDisplay(
        directCallLocalPressing = scope.directCallLocalPressing,
        remoteEmergencyReceiving = scope.remoteEmergencyReceiving,
        emergencyActive = scope.emergencyUiState.active,
        isSpeaking = scope.isSpeaking,
        someoneElseSpeaking = scope.someoneElseSpeaking,
        directCallActive = scope.directCallActive,
        pressMode = scope.pttPressMode,
        connectionState = scope.channelDisplayConnState,
        localLevel = scope.localLevel,
        remoteLevel = scope.remoteLevel,
        fallbackRingState = scope.talkieState.ringState,
    )
    val talk = deriveRoomTalkDisplay(
        directCallActive = scope.directCallActive,
        directCallLocalPressing = scope.directCallLocalPressing,
        directCallPeerName = scope.activeDirectCall?.peerName,
        remoteEmergencyReceiving = scope.remoteEmergencyReceiving,
        emergencyActive = scope.emergencyUiState.active,
        emergencyInitiator = scope.emergencyUiState.initiatorIdentity,
        isSpeaking = scope.isSpeaking,
        someoneElseSpeaking = scope.someoneElseSpeaking,
        remoteSpeakerDisplayName = speaker,
        groupName = groupName,
        currentAccountDisplay = scope.currentRoomDisplayName,
        pressMode = scope.pttPressMode,
        connectionState = scope.channelDisplayConnState,
    )
    // The first matching case wins, and direct-call cases come before emergency and channel. If a
    // start timestamp is missing, the fallback is nowMs itself, so the elapsed value is 0 rather
    // than negative. During an idle direct call the idle label shows even when an emergency is
    // active.
    val talkTime = when {
        scope.directCallLocalPressing ->
            formatB092TenthsTimer(
                (scope.transient.nowMs - (scope.transient.directCallLocalStartedAtMs ?: scope.transient.nowMs)),
            )

        // The remote start time is looked up in tone.remoteSpeakerStartMs using the current
        // remoteSpeaker as the key. A null speaker or a missing entry gives 0.
        scope.directCallActive && scope.someoneElseSpeaking ->
            formatB092TenthsTimer(
                scope.transient.nowMs - (scope.remoteSpeaker?.let { scope.tone.remoteSpeakerStartMs[it] } ?: scope.transient.nowMs),
            )

        scope.directCallActive -> "空闲"

        scope.emergencyUiState.active -> "紧急"

        // Local channel transmission uses scope.pttDuration instead of computing from nowMs.
        scope.isSpeaking -> formatB092TenthsTimer(scope.pttDuration)

        scope.someoneElseSpeaking ->
            formatB092TenthsTimer(
                scope.transient.nowMs - (scope.remoteSpeaker?.let { scope.tone.remoteSpeakerStartMs[it] } ?: scope.transient.nowMs),
            )

        // Only CONNECTING and RECONNECTING show the waiting label. Every other connection state
        // falls through to idle.
        scope.channelDisplayConnState == PttLiveKitManager.ConnState.CONNECTING ||
            scope.channelDisplayConnState == PttLiveKitManager.ConnState.RECONNECTING -> "等待"

        else -> "空闲"
    }
    return RoomMainDisplay(
        groupName = groupName,
        channelIdentityLabel = channelIdentityLabel,
        onlineCount = onlineCount,
        totalCount = totalCount,
        showChannelEmpty = showIsolatedHint,
        ringSize = ringSize.value.dp,
        ptt = ptt,
        talk = talk,
        talkTime = talkTime,
    )
}

/**
 * Both overlays are keyed on scope.connState rather than channelDisplayConnState, and both are
 * hidden while direct-call network UI is suppressed. At most one overlay shows, because connState
 * cannot be CONNECTING and FAILED at once. The translucent dark scrim covers the content beneath
 * it.
 */
@Composable
internal fun RoomConnectionOverlay(scope: RoomScreenScope) {
    val showNonDirectConnecting =
        !scope.directCallNetworkUiSuppressed &&
            scope.connState == PttLiveKitManager.ConnState.CONNECTING
    if (showNonDirectConnecting) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xDD070707)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Spacer(Modifier.height(AppSpacing.space2))
                Text("进房中…", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    val showNonDirectFailed =
        !scope.directCallNetworkUiSuppressed &&
            scope.connState == PttLiveKitManager.ConnState.FAILED
    if (showNonDirectFailed) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xDD070707)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("进房失败", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(AppSpacing.space2))
                // The retry lambda is remembered per scope and launches retryConnection in the
                // scope's coroutine scope. The 3 appears only in the button label.
                val onRetry: () -> Unit = remember(scope) { { scope.coroutineScope.launch { retryConnection(scope) } } }
                Button(onClick = onRetry) {
                    Text("重试 (${scope.retryCount}/3)")
                }
            }
        }
    }
}

/**
 * The display is derived once here and shared by all three sections, so they agree on counts and
 * labels. ColumnScope is needed for the ring zone's weight.
 */
@Composable
internal fun ColumnScope.RoomMainColumn(scope: RoomScreenScope) {
    val display = deriveRoomMainDisplay(scope)
    // The effect restarts whenever the group id, label or name changes, which cancels any pending
    // clear. While the group loads, the name is the placeholder text. When the real group arrives,
    // the keys change and the entered message is shown again for a fresh 4 seconds.
    LaunchedEffect(scope.groupId, display.channelIdentityLabel, display.groupName) {
        scope.channelEventMessage = "已进入 ${display.channelIdentityLabel} · ${display.groupName}"
        kotlinx.coroutines.delay(4_000)
        scope.channelEventMessage = null
    }

    RoomMainHeader(scope, display)

    RoomPttRingZone(scope, display)

    RoomTalkAndActions(scope, display)
}

@Composable
private fun RoomMainHeader(scope: RoomScreenScope, display: RoomMainDisplay) {
    // With no current group, the invite code is an empty string.
    RoomHeader(
        groupName = display.groupName,
        inviteCode = scope.currentGroup?.inviteCode.orEmpty(),
        connectionLabel = connectionLabel(
            connState = scope.channelDisplayConnState,
            connectionStatusText = scope.channelDisplayStatusText,
            onlineCount = display.onlineCount,
            totalCount = display.totalCount,
        ),
        connectionState = scope.channelDisplayConnState,
    )

    Spacer(Modifier.height(8.dp))
    // During a direct call the emergency slide is replaced by the privacy strip, so the header
    // keeps the same layout order.
    if (!scope.directCallActive) {
        EmergencySlide(
            emergencyActive = scope.emergencyMode,
            emergencyInitiatorName = scope.emergencyUiState.initiatorIdentity,
            onDraggingChange = remember(scope) { { dragging -> scope.emergencySlideDragging = dragging } },
            onClick = remember(scope) {
                {
                    // A click is ignored while emergency mode is on. If a disabled reason exists,
                    // it is shown in a dialog instead. Otherwise the same last-known location,
                    // which may be null, goes to both the PTT and owner-exit view models.
                    if (!scope.emergencyMode) {
                        val disabledReason = scope.emergencyDisabledReason
                        if (disabledReason != null) {
                            scope.emergencyDisabledDialog = disabledReason
                        } else {
                            val loc = scope.emergencyLocationProvider.lastKnownLocationOrNull()
                            scope.pttVm.triggerEmergency(loc)
                            scope.ownerExitVm.emergency(scope.groupId, loc)
                        }
                    }
                }
            },
        )
    } else {
        DirectCallPrivacyStrip(scope.directCallState)
    }

    Spacer(Modifier.height(8.dp))
    if (!scope.directCallActive) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(30.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The mute click does not toggle muting itself. It only records PendingAction.MUTE in
            // the scope. The button is disabled during emergency mode.
            FloatingMuteButton(
                channelMuted = scope.channelMuted,
                enabled = !scope.emergencyMode,
                onClick = remember(scope) { { scope.pendingBottomAction = PendingAction.MUTE } },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 18.dp),
            )
        }
    } else {
        // This 30dp spacer matches the mute row's height, so the ring does not shift vertically
        // when a direct call starts or ends.
        Spacer(Modifier.height(30.dp))
    }
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun ColumnScope.RoomPttRingZone(scope: RoomScreenScope, display: RoomMainDisplay) {
    // This state is rebuilt on every recomposition. The remembered callbacks pick it up through
    // rememberUpdatedState, so the fresh action lambdas below do not replace the callbacks passed
    // to PttRing.
    val pttInputState = RoomPttInputState(
        requiredUpdateBlocking = scope.isRequiredUpdateBlocking,
        directCallActive = scope.directCallActive,
        directCallLocalPressing = scope.directCallLocalPressing,
        pressMode = scope.pttPressMode,
        channelState = scope.state,
    )
    val pttInputCallbacks = rememberRoomPttInputCallbacks(
        state = pttInputState,
        actions = RoomPttInputActions(
            onBlocked = { scope.coroutineScope.launch { showUpdateRequiredToast(scope) } },
            onPressTimestamp = { scope.tone.lastPttPressMs = System.currentTimeMillis() },
            onDirectPress = scope.directCallVm::onPress,
            onDirectRelease = scope.directCallVm::onRelease,
            onChannelPress = scope.pttVm::onPress,
            onChannelRelease = scope.pttVm::onRelease,
            onChannelReleaseTone = { scope.playTone(PttEvent.RELEASE) },
        ),
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .testTag("b092-ptt-ring-zone"),
        contentAlignment = Alignment.Center,
    ) {
        PttRing(
            state = display.ptt.ringState,
            onPress = pttInputCallbacks.onPress,
            onRelease = pttInputCallbacks.onRelease,
            enabled = scope.pttInputEnabled,
            ringSize = display.ringSize,
            primaryLabel = display.ptt.centerText,
            secondaryLabel = display.ptt.centerSubtitle,
            progress = display.ptt.signalLevel,
        )
    }
    // Without microphone permission, a warning and a request button appear under the ring. The
    // button asks for RECORD_AUDIO through the scope's launcher.
    if (!scope.transient.hasMicPermission) {
        Text(stringResource(R.string.room_need_mic), color = AppColors.light.statusError)
        Button(
            onClick = remember(scope) {
                { scope.permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) }
            },
            content = { Text("授予麦克风") },
        )
    }
}

@Composable
private fun ColumnScope.RoomTalkAndActions(scope: RoomScreenScope, display: RoomMainDisplay) {
    Spacer(Modifier.height(8.dp))
    // Muting replaces the title and subtitle, but the timer still shows display.talkTime.
    TalkInfoCard(
        title = if (scope.channelMuted) "已静音" else display.talk.title,
        subtitle = if (scope.channelMuted) {
            "当前频道声音不会播放"
        } else {
            display.talk.subtitle
        },
        timer = display.talkTime,
        miniVuSamples = scope.miniVuSamples,
        miniVuLevel = scope.miniVuLevel,
        miniVuMode = scope.miniVuMode,
        centered = scope.directCallActive,
        emphasizeError = scope.emergencyUiState.active,
    )
    Spacer(Modifier.height(8.dp))
    // The announcement bar is shown only outside a direct call.
    if (!scope.directCallActive) {
        RoomAnnouncement(scope = scope, showChannelEmpty = display.showChannelEmpty)
    }

    // During a direct call, the bottom actions collapse to a single end-call button wired to
    // directCallVm.endActive.
    if (scope.directCallActive) {
        DirectCallActiveActions(onEnd = scope.directCallVm::endActive)
    } else {
        BottomActions(
            busy = scope.emergencyMode,
            onChannel = remember(scope) { { scope.showChannelSheet = true } },
            onMembers = remember(scope) {
                {
                    // Members and direct call open the same sheet. The mode is set before the
                    // sheet is shown so that it opens in the right mode.
                    scope.memberSheetMode = MemberSheetMode.MEMBERS
                    scope.showMembersSheet = true
                }
            },
            onDirectCall = remember(scope) {
                {
                    scope.memberSheetMode = MemberSheetMode.DIRECT_CALL_PICKER
                    scope.showMembersSheet = true
                }
            },
            onMore = remember(scope) {
                {
                    // Each time the More menu opens, it reloads owner-exit data for the current
                    // group.
                    scope.showMoreMenu = true
                    scope.ownerExitVm.load(scope.groupId)
                }
            },
        )
    }
    Spacer(Modifier.height(7.dp))
    // The LED follows the direct-call press flag during a call and the channel press flag
    // otherwise.
    ThinVuLed(
        level = scope.localVuLevel,
        fallbackLevel = scope.localLevel,
        active = if (scope.directCallActive) scope.directCallLocalPressing else scope.channelLocalPressing,
    )
}

@Composable
private fun RoomAnnouncement(scope: RoomScreenScope, showChannelEmpty: Boolean) {
    // With no group or no protection seconds, the text says protection is off. When the warning
    // flag is set, it shows the five-seconds-left notice. Otherwise it shows the limit, so 60
    // gives "单次最长 60s".
    AnnouncementBar(
        connectionState = scope.channelDisplayConnState,
        isMuted = scope.channelMuted,
        isAlone = showChannelEmpty,
        transmitProtectionText = scope.currentGroup?.transmitProtectionSeconds?.let { seconds ->
            if (scope.transmitProtectionWarning) {
                "发射保护: 还剩 5 秒，系统将自动松麦"
            } else {
                "发射保护: 单次最长 ${seconds}s · 结束前 5s 提示"
            }
        } ?: "发射保护: 已关闭",
        statusText = scope.channelEventMessage,
        pendingJoinRequestsCount = scope.pendingJoinRequestCount,
        onPendingClick = remember(scope) { { scope.onJoinRequestsClick(scope.groupId) } },
        onInviteClick = remember(scope) { { scope.showInviteSheet = true } },
    )
    // This trailing spacer belongs to the announcement, so it disappears along with the bar during
    // a direct call.
    Spacer(Modifier.height(8.dp))
}
