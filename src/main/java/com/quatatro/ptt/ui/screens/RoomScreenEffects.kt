/*
 * Collects the room screen's side effects into composables that each read one shared
 * RoomScreenScope and react to its values through Compose effects. Input comes from the view
 * models and the process-wide PttLiveKitManager. Output goes out as tones, toasts, window flags,
 * permission requests and view-model calls. Mutable holders on the scope (transient, tone,
 * toneGroup, overlay, initialTarget) are shared between these functions, so a flag or timestamp
 * written by one effect is read by another. A keyed effect restarts when its keys change and
 * cancels its running coroutine, and the delayed checks below rely on that to drop stale work.
 */
package com.quatatro.ptt.ui.screens

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.audio.PttTonePlayer
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.ui.components.ToastType
import com.quatatro.ptt.vm.AppUpdateUiState
import com.quatatro.ptt.vm.DirectCallUiState
import com.quatatro.ptt.vm.PttUiState
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun RoomInitialAndOverlayEffects(scope: RoomScreenScope) = with(scope) {
    // 处理初始直接呼叫目标（只触发一次）
    LaunchedEffect(groupId, args.initialDirectCallTargetUserId) {
        val targetUserId = args.initialDirectCallTargetUserId
            ?.takeIf { it.isNotBlank() }
            ?: return@LaunchedEffect
        // The consumed flag lives on the scope rather than in this coroutine, so a restart caused
        // by a new groupId or target id still starts at most one call while that holder lives.
        if (initialTarget.consumed) return@LaunchedEffect
        initialTarget.consumed = true
        directCallVm.start(groupId, targetUserId)
    }

    LaunchedEffect(roomOverlayOpen) {
        // The first run only records that the overlay state has been seen, so entering the room
        // does not suppress network tones; only later open/close changes do.
        if (transient.hasObservedOverlayToneState) {
            suppressNetworkTonesForUiAction("room_overlay_changed")
        } else {
            transient.hasObservedOverlayToneState = true
        }
    }

    LaunchedEffect(approvalNotice) {
        if (approvalNotice != null) {
            overlay.showJoinChannel = false
        }
    }

    LaunchedEffect(remoteEmergencyEvent) {
        val event = remoteEmergencyEvent
        // A null event clears the expired flag so the next event starts fresh.
        if (event == null) {
            transient.remoteEmergencyExpired = false
            return@LaunchedEffect
        }
        transient.remoteEmergencyReceivedAtMs = System.currentTimeMillis()
        transient.remoteEmergencyExpired = false
        // ttl is multiplied by 1000, so it is treated as seconds: a ttl of 30 waits 30,000 ms
        // before the expiry check.
        delay(event.ttl.toLong() * 1000L)
        // A new event restarts this effect and cancels the wait, so the equality check only marks
        // expired when the same event is still showing.
        if (remoteEmergencyEvent == event) transient.remoteEmergencyExpired = true
    }

}

@Composable
internal fun RoomDriveEffects(scope: RoomScreenScope) = with(scope) {
    // When the context is not an Activity, window and activity are null and every flag and
    // orientation call below is skipped by the safe calls.
    val activity = context as? Activity
    val window = activity?.window
    // Runs after every successful recomposition and reapplies keep-screen-on and portrait while
    // drive mode is on, in case they were changed since the keyed effect ran.
    SideEffect {
        if (overlay.driveModeEnabled) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
    DisposableEffect(overlay.driveModeEnabled) {
        // Captured before this run changes the orientation, so onDispose restores the orientation
        // that was set before this key's run.
        val previousOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        DriveModePreferenceStore.set(context, overlay.driveModeEnabled)
        if (overlay.driveModeEnabled) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.requestedOrientation = previousOrientation
        }
    }

    LaunchedEffect(overlay.driveModeEnabled) {
        PttLiveKitManager.current()?.setDrivingListenGuardEnabled(overlay.driveModeEnabled)
    }

    // The keyed effect above has no cleanup, so this Unit-keyed disposal turns the driving listen
    // guard off when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { PttLiveKitManager.current()?.setDrivingListenGuardEnabled(false) }
    }

    LaunchedEffect(overlay.channelMuted) {
        PttLiveKitManager.current()?.setRemoteAudioMuted(overlay.channelMuted)
    }

    LaunchedEffect(remoteSpeaker, state) {
        // Refreshes nowMs every 100 ms. The loop ends only when remoteSpeaker or state changes,
        // which restarts it, or when the screen leaves composition.
        while (true) { transient.nowMs = System.currentTimeMillis(); delay(100) }
    }

}

@Composable
internal fun RoomPermissionEffects(scope: RoomScreenScope) = with(scope) {
    // 启动时申请权限（麦克风 + 可选通知）
    LaunchedEffect(Unit) {
        // Lists only the permissions not yet granted. If nothing is missing, the launcher is never
        // called.
        val needed = buildList {
            if (!transient.hasMicPermission) add(Manifest.permission.RECORD_AUDIO)
            // Android 13+ 需要单独申请通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !transient.hasNotifPermission) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

}

@Composable
internal fun RoomToneEffects(scope: RoomScreenScope) = with(scope) {
    // 初始化提示音播放器
    LaunchedEffect(Unit) { PttTonePlayer.init(context) }

    RoomSoundCallbackEffect(scope)
    RoomDirectCallSoundEffects(scope)
}

@Composable
private fun RoomSoundCallbackEffect(scope: RoomScreenScope) = with(scope) {
    // 远端发言、紧急告警与网络状态的提示音回调
    DisposableEffect(tone.soundCallbackOwnerId) {
        // The manager is looked up once per owner id. If it is null, nothing is attached and
        // dispose does nothing. A new owner id detaches the old owner before attaching again.
        val mgr = PttLiveKitManager.current()
        // The callbacks are passed by position, so their order must match attachSoundCallbacks
        // exactly; swapping two lambdas changes which event each one handles.
        mgr?.attachSoundCallbacks(
            tone.soundCallbackOwnerId,
            false,
            {
                // A failure here is logged and swallowed, so it is never thrown back into the
                // manager's callback.
                try {
                    TokenCache.setLastRoomId(context, groupId)
                } catch (e: Exception) {
                    Log.w("RoomScreen", "setLastRoomId failed", e)
                }
            },
            { speakers ->
                transient.prevRemoteSpeaker = speakers.firstOrNull()
            },
            { _ -> playTone(PttEvent.ACQUIRE_FAILED) },
            { playTone(PttEvent.EMERGENCY_SELF) },
            { playTone(PttEvent.EMERGENCY) },
            { playTone(PttEvent.EMERGENCY_END) },
            { id ->
                // 记录远端说话开始时间
                tone.remoteSpeakerStartMs[id] = System.currentTimeMillis()
            },
            { id ->
                tone.remoteSpeakerStartMs.remove(id)
                val endMs = System.currentTimeMillis()
                // A missing entry defaults to 0, so the first end for a speaker always passes the
                // 400 ms check.
                val lastEnd = tone.lastRxEndToneMs[id] ?: 0L
                // 远端紧急告警期间不播放 RX_END；同一发言人 400ms 内不重复播放
                if (!latestRemoteEmergencyReceiving.value && endMs - lastEnd >= 400L) {
                    tone.lastRxEndToneMs[id] = endMs
                    if (latestDirectCallActive.value) {
                        playTone(PttEvent.DIRECT_CALL_REMOTE_END)
                    } else {
                        playTone(PttEvent.RX_END)
                    }
                }
            },
            { _ -> },
            {
                // The reconnecting and disconnected callbacks both set reconnectReadyToneArmed
                // before their tone; the group-change effect resets it to false.
                toneGroup.reconnectReadyToneArmed = true
                playNetworkTone(PttEvent.RECONNECTING)
            },
            { playReconnectReadyToneOnce("reconnected") },
            {},
            {
                toneGroup.reconnectReadyToneArmed = true
                playNetworkTone(PttEvent.DISCONNECTED)
            },
            { _ -> },
            { _ -> },
        )
        onDispose { mgr?.detachSoundCallbacks(tone.soundCallbackOwnerId) }
    }

}

@Composable
private fun RoomDirectCallSoundEffects(scope: RoomScreenScope) = with(scope) {
    LaunchedEffect(directCallState) {
        // The key carries the call id, or the reason or message, so a state that is emitted again
        // does not replay its tone, while a new call or a new outcome does. For example,
        // Calling("a") followed by Active("a") gives different keys, so the accepted tone plays.
        val soundKey = when (val st = directCallState) {
            is DirectCallUiState.Calling -> "calling:${st.callId}"
            is DirectCallUiState.Incoming -> "incoming:${st.callId}"
            is DirectCallUiState.Active -> "active:${st.callId}"
            is DirectCallUiState.Ended -> "ended:${st.reason}"
            is DirectCallUiState.Failed -> "failed:${st.message}"
            else -> null
        }
        val event = directCallSoundEvent(directCallState)
        // States with no event, such as Returning, leave lastDirectCallSoundKey unchanged.
        if (soundKey != null && soundKey != transient.lastDirectCallSoundKey && event != null) {
            transient.lastDirectCallSoundKey = soundKey
            // ROOM_RELEASE is passed 3 and every other event is passed 2.
            playTone(
                event,
                if (event == PttEvent.DIRECT_CALL_ROOM_RELEASE) 3 else 2,
                "direct_call_${event.name.lowercase(Locale.ROOT)}",
            )
        }

        // Returning clears the local start time, suppresses network tones and asks pttVm to return
        // to the source group. Active and Releasing keep the start time, and every other state
        // clears it.
        val returning = directCallState as? DirectCallUiState.Returning
        if (returning != null) {
            transient.directCallLocalStartedAtMs = null
            suppressNetworkTonesForDirectCallReturn("direct_call_return_to_channel")
            pttVm.returnFromDirectCall(returning.sourceGroupId)
        } else if (directCallState !is DirectCallUiState.Active && directCallState !is DirectCallUiState.Releasing) {
            transient.directCallLocalStartedAtMs = null
        }
    }

}

/**
 * Ended reasons that are not listed fall through to ROOM_RELEASE. Failed uses the same tone as a
 * declined call. Any other state yields null, which plays nothing.
 */
private fun directCallSoundEvent(state: DirectCallUiState): PttEvent? = when (state) {
    is DirectCallUiState.Calling -> PttEvent.DIRECT_CALL_OUTGOING
    is DirectCallUiState.Incoming -> PttEvent.DIRECT_CALL_INCOMING
    is DirectCallUiState.Active -> PttEvent.DIRECT_CALL_ACCEPTED
    is DirectCallUiState.Ended -> when (state.reason) {
        "rejected_by_me", "rejected", "cancelled" -> PttEvent.DIRECT_CALL_DECLINED
        "timeout", "missed_incoming", "no_answer" -> PttEvent.DIRECT_CALL_NO_ANSWER
        else -> PttEvent.DIRECT_CALL_ROOM_RELEASE
    }
    is DirectCallUiState.Failed -> PttEvent.DIRECT_CALL_DECLINED
    else -> null
}

@Composable
internal fun RoomDirectCallEffects(scope: RoomScreenScope) = with(scope) {
    val active = activeDirectCall
    // Keying on channelPttReady and connState retries the readiness check each time either one
    // changes, so the return completes as soon as the source room is ready instead of on a timer.
    LaunchedEffect(directCallState, channelPttReady, connState) {
        val returning = directCallState as? DirectCallUiState.Returning ?: return@LaunchedEffect
        if (pttVm.isRoomReadyForPtt(returning.sourceGroupId)) {
            directCallVm.completeChannelReturn(returning.sourceGroupId)
        }
    }

    LaunchedEffect(directCallVm) {
        // Reasons not listed show the generic returned-to-channel text.
        directCallVm.channelReturnNotices.collect { notice ->
            val room = when (notice.reason) {
                "target_offline" -> "对方可能暂时离线"
                "refused", "cancelled" -> "私聊已取消"
                "busy", "target_busy" -> "对方正在通话中"
                "not_friend" -> "双方互加为好友后可发起一对一通话"
                "hangup" -> "私聊已结束"
                else -> "已返回频道"
            }
            toast.show(room, ToastType.Info)
        }
    }

    // Keyed on callId and idleWarning, so the warning plays once each time the flag turns true for
    // a call, not on every recomposition.
    LaunchedEffect(active?.callId, active?.idleWarning) {
        if (active != null && active.idleWarning) {
            playTone(
                PttEvent.DIRECT_CALL_IDLE_WARNING,
                2,
                "direct_call_idle_warning",
            )
        }
    }

    LaunchedEffect(directCallState) {
        // A null result counts as "do not dismiss".
        if (directCallState.ShouldAutoDismissDirectCallState() != true) return@LaunchedEffect
        // A state change during this wait restarts the effect and cancels it, so clear only runs
        // after the state has stayed put for 1,200 ms.
        delay(1_200L)
        if (directCallState !is DirectCallUiState.Active &&
            directCallState.ShouldAutoDismissDirectCallState() == true) {
            directCallVm.clear()
        }
    }

    LaunchedEffect(directCallActive) {
        if (!directCallActive) {
            transient.directCallLocalStartedAtMs = null
        }
    }

    LaunchedEffect(directCallLocalPressing) {
        transient.directCallLocalStartedAtMs = if (directCallLocalPressing) {
            // Keeps an existing start time, so the first press time is not overwritten.
            transient.directCallLocalStartedAtMs ?: System.currentTimeMillis()
        } else {
            null
        }
    }

    LaunchedEffect(directCallActive, remotePttActive, directCallLocalPressing) {
        // Both flags are ANDed with directCallActive, so outside an active call the view model is
        // told that neither side is transmitting.
        directCallVm.syncPttActivity(
            remotePttActive = directCallActive && remotePttActive,
            localPttActive = directCallActive && directCallLocalPressing,
        )
    }

}

@Composable
internal fun RoomLifecycleEffects(scope: RoomScreenScope) {
    RoomEnterAndResumeEffects(scope)
    RoomOwnerEffects(scope)
    RoomReadyToneEffects(scope)
    RoomIsolationAndHardwareEffects(scope)
}

@Composable
private fun RoomEnterAndResumeEffects(scope: RoomScreenScope) = with(scope) {
    LaunchedEffect(groupId, transient.hasMicPermission) {
        // The runtime session is entered even without microphone permission. Granting permission
        // changes the key, which runs enterGroup again and then calls pttVm.onEnter.
        runtimeSession.enterGroup(groupId, reason = "room_visible")
        // 只有麦克风权限已就绪才进房
        if (transient.hasMicPermission) {
            pttVm.onEnter(groupId)
        }
    }

    // 房间可见时每 15 秒静默刷新频道列表
    LaunchedEffect(groupId) {
        while (true) {
            // The delay comes first, so the first silent refresh happens 15 s after entering
            // rather than immediately.
            delay(15_000L)
            groupListVm.refresh(silent = true)
        }
    }

    RoomResumeLifecycleEffect(
        lifecycleOwner = lifecycleOwner,
        groupId = groupId,
        shouldEnterPtt = transient.hasMicPermission,
        pttActive = directCallVoiceIsolated,
        onRuntimeEnter = { id -> runtimeSession.enterGroup(id, reason = "room_resume") },
        onPttEnter = pttVm::onEnter,
        onOwnerLoad = ownerExitVm::load,
    )
}

@Composable
private fun RoomOwnerEffects(scope: RoomScreenScope) = with(scope) {
    LaunchedEffect(groupId) {
        ownerExitVm.load(groupId)
    }

    LaunchedEffect(groupId, remoteSpeaker) {
        // Reloads owner info each time a non-blank remote speaker appears in this group.
        if (!remoteSpeaker.isNullOrBlank()) ownerExitVm.load(groupId)
    }

    LaunchedEffect(ownerExitState.error) {
        val error = ownerExitState.error ?: return@LaunchedEffect
        toast.show(error, ToastType.Error)
        // Clearing the error sets the key to null, which ends this run. The same message arriving
        // later is therefore shown again.
        ownerExitVm.clearError()
    }

    LaunchedEffect(ownerExitState.lastOwnerExitMode) {
        when (ownerExitState.lastOwnerExitMode) {
            "left", "dissolved", "deleted" -> {
                // Consuming the mode changes this effect's key and cancels its coroutine, so the
                // leave handler is launched on coroutineScope to keep it running. Modes not listed
                // are left unconsumed.
                ownerExitVm.consumeLastOwnerExitMode()
                coroutineScope.launch { OwnerLeaveHandler(this@with)(this) }
            }
            "transferred" -> {
                ownerExitVm.consumeLastOwnerExitMode()
                toast.show("已转让频道主", ToastType.Success)
                ownerExitVm.load(groupId)
            }
        }
    }

}

@Composable
private fun RoomReadyToneEffects(scope: RoomScreenScope) = with(scope) {
    LaunchedEffect(groupId) {
        // Resets the per-group tone bookkeeping. The ready tone is armed only for a fresh entry
        // that is not returning to an existing room and has not asked to suppress the initial
        // tone.
        transient.prevRemoteSpeaker = null
        tone.remoteSpeakerStartMs.clear()
        tone.lastRxEndToneMs.clear()
        tone.lastChannelReadyToneGroupId = null
        toneGroup.channelReadyToneArmed = !toneGroup.returningToExistingRoom && !args.suppressInitialReadyTone
        toneGroup.reconnectReadyToneArmed = false
        PttLiveKitManager.current()?.clearRemoteEmergencyIfNotGroup(groupId)
    }

    LaunchedEffect(groupId, connState) {
        if (toneGroup.returningToExistingRoom) return@LaunchedEffect
        if (connState == PttLiveKitManager.ConnState.CONNECTED && pttVm.isCurrentRoom(groupId)) {
            // After the wait, the room is checked again, so a group switch during the 900 ms plays
            // no ready tone for the old group.
            delay(900)
            if (!pttVm.isCurrentRoom(groupId)) return@LaunchedEffect
            playChannelReadyToneOnce("channel_found_connected_state", false, requireArmed = true)
        }
    }

    // Covers the case where the connection became CONNECTED while an overlay was open: once the
    // overlay closes and the tone is still armed, it tries again after 650 ms.
    LaunchedEffect(roomOverlayOpen, connState, groupId) {
        if (toneGroup.returningToExistingRoom) return@LaunchedEffect
        if (
            !roomOverlayOpen &&
            toneGroup.channelReadyToneArmed &&
            pttVm.isCurrentRoom(groupId) &&
            connState == PttLiveKitManager.ConnState.CONNECTED
        ) {
            delay(650)
            if (!pttVm.isCurrentRoom(groupId)) return@LaunchedEffect
            playChannelReadyToneOnce("channel_found_overlay_cleared", false, requireArmed = true)
        }
    }

}

@Composable
private fun RoomIsolationAndHardwareEffects(scope: RoomScreenScope) = with(scope) {
    DisposableEffect(groupId, directCallVoiceIsolated) {
        val mgr = PttLiveKitManager.current()
        // Manager settings are tied to this key pair, and onDispose resets both when the group or
        // isolation changes or the screen leaves.
        mgr?.setDirectCallVoiceIsolation(directCallVoiceIsolated)
        // 为前台恢复重连提供 token
        mgr?.setForegroundRecoveryTokenProvider {
            pttVm.currentSpeakerTokenForRecovery()
        }
        onDispose {
            mgr?.setDirectCallVoiceIsolation(false)
            mgr?.setForegroundRecoveryTokenProvider { null }
        }
    }

    RoomHardwarePttKeyEffect(
        pttKeyState = args.pttKeyState,
        hasMicPermission = transient.hasMicPermission,
        requiredUpdateBlocking = isRequiredUpdateBlocking,
        pttState = ptt.liveState,
        onPress = pttVm::onPress,
        onRelease = pttVm::onRelease,
    )
}

@Composable
internal fun RoomHardwarePttKeyEffect(
    pttKeyState: State<Boolean>?,
    hasMicPermission: Boolean,
    requiredUpdateBlocking: Boolean,
    pttState: State<PttUiState>,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    // rememberUpdatedState lets the long-lived collector below read current values without
    // restarting when they change.
    val latestHasMicPermission by rememberUpdatedState(hasMicPermission)
    val latestRequiredUpdateBlocking by rememberUpdatedState(requiredUpdateBlocking)
    val latestOnPress by rememberUpdatedState(onPress)
    val latestOnRelease by rememberUpdatedState(onRelease)
    LaunchedEffect(pttKeyState) {
        val keyState = pttKeyState ?: return@LaunchedEffect
        // 硬件 PTT 键的按下/松开转为对讲操作
        snapshotFlow { keyState.value }.collect { pressed ->
            if (pressed) {
                // A press is ignored without microphone permission or while a required update
                // blocks.
                if (latestHasMicPermission && !latestRequiredUpdateBlocking) latestOnPress()
            } else {
                // A release is always forwarded, so a press that began before gating turned on
                // still ends.
                latestOnRelease()
            }
        }
    }
}

@Composable
internal fun RoomGroupEffects(scope: RoomScreenScope) = with(scope) {
    LaunchedEffect(channelAccessLost, groupId) {
        if (!channelAccessLost) return@LaunchedEffect
        // Leaves the runtime session, clears the remembered room, tells the user and navigates
        // back, in that order.
        runtimeSession.leaveGroup(groupId, reason = "channel_access_lost")
        pttVm.onLeave(clearRememberedRoom = true)
        toast.show("已退出该频道，可重新申请加入", ToastType.Error)
        args.onBack()
    }

    LaunchedEffect(groupId, canManageChannel) {
        // Non-managers clear the count once and stop. Managers refresh immediately and then every
        // 15 s until a key changes.
        if (!canManageChannel) {
            // 非频道管理员清除待审批数量
            groupListVm.clearPendingJoinRequestCount(groupId)
            return@LaunchedEffect
        }
        while (true) {
            groupListVm.refreshPendingJoinRequestCountNow(groupId)
            delay(15_000L)
        }
    }

    LaunchedEffect(currentGroup?.transmitProtectionSeconds) {
        pttVm.setTransmitProtectionSeconds(currentGroup?.transmitProtectionSeconds)
    }

    // 进入房间后检查版本更新
    LaunchedEffect(groupId) { appUpdateVm.checkForUpdateIfDue(68) }

    LaunchedEffect(appUpdateState, isUpdatePromptVoiceIdle) {
        // An available update is suppressed while voice is not idle. Once voice is idle,
        // showWhenVoiceIdle is called whatever the update state is.
        if (appUpdateState is AppUpdateUiState.Available && !isUpdatePromptVoiceIdle) {
            appUpdateVm.updatePromptSuppressedByVoice()
        } else if (isUpdatePromptVoiceIdle) {
            appUpdateVm.showWhenVoiceIdle()
        }
    }

}
