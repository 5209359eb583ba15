/*
 * Gathers a room screen's per-frame snapshots, its mutable overlay, transient and tone holders,
 * and its environment handles into one object, and derives display and permission values from
 * them. Almost every property is a getter that re-reads its holder on each access, so values such
 * as connectionDisplay, roomOverlayOpen and pttInputEnabled are recomputed rather than cached. The
 * var properties delegate to overlay and transient, so a write lands in those holders. The tone
 * methods share timestamps in tone and arm flags in toneGroup, and check suppression windows and
 * minimum intervals before calling playTone. leaveRoomAndBack guards against a second call, then
 * leaves the group, notifies the view model and navigates back, in that order.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.audio.PttTonePlayer
import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.data.livekit.AudioRoutePreference
import com.quatatro.ptt.data.livekit.PttEmergencyEvent
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.location.EmergencyLocationProvider
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.identity.IdentityDisplay
import com.quatatro.ptt.ui.ptt.TalkieUiState
import com.quatatro.ptt.vm.AppUpdateUiState
import com.quatatro.ptt.vm.AppUpdateViewModel
import com.quatatro.ptt.vm.DirectCallUiState
import com.quatatro.ptt.vm.DirectCallViewModel
import com.quatatro.ptt.vm.GroupListUiState
import com.quatatro.ptt.vm.GroupListViewModel
import com.quatatro.ptt.vm.JoinApprovalNotice
import com.quatatro.ptt.vm.JoinUiState
import com.quatatro.ptt.vm.OwnerExitUiState
import com.quatatro.ptt.vm.OwnerExitViewModel
import com.quatatro.ptt.vm.PttUiState
import com.quatatro.ptt.vm.PttViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Snapshot fields such as ptt and direct hold values captured when this scope was built. The State
 * fields are read through .value only when a method runs, so playNetworkTone and
 * shouldSuppressNetworkToneForUiAction see the latest press and overlay values rather than the
 * captured ones.
 */
internal class RoomScreenScope(
    val args: RoomScreenArgs,
    val ptt: RoomPttSnapshot,
    val direct: RoomDirectCallSnapshot,
    val groups: RoomGroupSnapshot,
    val appUpdateState: AppUpdateUiState,
    val appUpdateDownloadState: AppUpdateDownloadState,
    val overlay: RoomOverlayState,
    val transient: RoomTransientState,
    val initialTarget: RoomInitialTargetState,
    val tone: RoomToneState,
    val toneGroup: RoomToneGroupState,
    val environment: RoomEnvironment,
    val remoteEmergencyEvent: PttEmergencyEvent?,
    private val latestRoomOverlayOpen: State<Boolean>,
    val latestDirectCallActive: State<Boolean>,
    val latestRemoteEmergencyReceiving: State<Boolean>,
    private val latestChannelLocalPressing: State<Boolean>,
    private val latestDirectCallLocalPressing: State<Boolean>
) {
    /**
     * Pass-through getters over args, so each read goes to the current args object.
     */
    val groupId: String get() = args.groupId
    val accountDisplay: String? get() = args.accountDisplay
    val pttVm: PttViewModel get() = args.pttVm
    val directCallVm: DirectCallViewModel get() = args.directCallVm
    val groupListVm: GroupListViewModel get() = args.groupListVm
    val appUpdateVm: AppUpdateViewModel get() = args.appUpdateVm
    val ownerExitVm: OwnerExitViewModel get() = args.ownerExitVm
    val runtimeSession: PttRuntimeSessionController get() = args.runtimeSession

    /**
     * These read from the ptt snapshot, so they stay fixed for the lifetime of this scope
     * instance.
     */
    val state: PttUiState get() = ptt.state
    val directCallState: DirectCallUiState get() = direct.state
    val channelLocalPressing: Boolean get() = ptt.channelLocalPressing
    val directCallLocalPressing: Boolean get() = direct.localPressing
    val directCallActive: Boolean get() = direct.active
    val directCallVoiceIsolated: Boolean get() = direct.voiceIsolated
    val remoteSpeaker: String? get() = ptt.remoteSpeaker
    val remotePttActive: Boolean get() = ptt.remotePttActive
    val remoteLevel: Float get() = ptt.remoteLevel
    val localLevel: Float get() = ptt.localLevel
    val remoteSpectrum: FloatArray get() = ptt.remoteSpectrum
    val remoteParticipantCount: Int get() = ptt.remoteParticipantCount
    val connState: PttLiveKitManager.ConnState get() = ptt.connState
    val channelPttReady: Boolean get() = ptt.channelPttReady
    val pttDuration: Long get() = ptt.pttDuration
    val localVuLevel: Float get() = ptt.localVuLevel
    val transmitProtectionWarning: Boolean get() = ptt.transmitProtectionWarning
    val audioRoutePreference: AudioRoutePreference get() = ptt.audioRoutePreference
    val rttMs: Long? get() = ptt.rttMs
    val emergencyMode: Boolean get() = ptt.emergencyMode
    val emergencyProgress: Float get() = ptt.emergencyProgress
    val emergencyStartMs: Long get() = ptt.emergencyStartMs

    val ownerExitState: OwnerExitUiState get() = groups.ownerExitState
    val groupListState: GroupListUiState get() = groups.groupListState
    val joinState: JoinUiState get() = groups.joinState
    val presenceMap: Map<String, GroupPresence> get() = groups.presenceMap
    val currentUserId: String? get() = groups.currentUserId
    val pendingJoinRequestCounts: Map<String, Int> get() = groups.pendingJoinRequestCounts
    val approvalNotice: JoinApprovalNotice? get() = groups.approvalNotice

    val context: Context get() = environment.context
    val toast: ToastController get() = environment.toast
    val lifecycleOwner: LifecycleOwner get() = environment.lifecycleOwner
    val configuration: Configuration get() = environment.configuration
    val emergencyLocationProvider: EmergencyLocationProvider get() = environment.emergencyLocationProvider
    val coroutineScope: CoroutineScope get() = environment.coroutineScope
    val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
        get() = environment.permissionLauncher
    val backgroundProtectionText: String get() = environment.backgroundProtectionText

    val onSwitchChannel: (String) -> Unit get() = args.onSwitchChannel
    val onManageChannel: (String) -> Unit get() = args.onManageChannel
    val onJoinRequestsClick: (String) -> Unit get() = args.onJoinRequestsClick
    val onOpenDiagnostics: () -> Unit get() = args.onOpenDiagnostics
    val onLogout: () -> Unit get() = args.onLogout

    /**
     * Each var delegates to a property reference on overlay, so reads and writes go straight to
     * overlay; roomOverlayOpen reads the same fields through overlay directly.
     */
    var showToneSettings: Boolean by overlay::showToneSettings
    var showProfileSheet: Boolean by overlay::showProfileSheet
    var showMoreMenu: Boolean by overlay::showMoreMenu
    var showChannelSheet: Boolean by overlay::showChannelSheet
    var showCreateChannel: Boolean by overlay::showCreateChannel
    var showJoinChannel: Boolean by overlay::showJoinChannel
    var showMembersSheet: Boolean by overlay::showMembersSheet
    var memberSheetMode: MemberSheetMode by overlay::memberSheetMode
    var showInviteSheet: Boolean by overlay::showInviteSheet
    var showTransmitProtectionSheet: Boolean by overlay::showTransmitProtectionSheet
    var showOwnerExitConfirm: Boolean by overlay::showOwnerExitConfirm
    var showTransferOwner: Boolean by overlay::showTransferOwner
    var pendingTransferUserId: String? by overlay::pendingTransferUserId
    var showSpeakerSheet: Boolean by overlay::showSpeakerSheet
    var showNetworkSheet: Boolean by overlay::showNetworkSheet
    var emergencySlideDragging: Boolean by overlay::emergencySlideDragging
    var driveModeEnabled: Boolean by overlay::driveModeEnabled
    var pttPressMode: PttPressMode by overlay::pttPressMode
    var channelMuted: Boolean by overlay::channelMuted
    var pendingChannelSwitch: PendingChannelSwitch? by overlay::pendingChannelSwitch
    var pendingBottomAction: PendingAction? by overlay::pendingBottomAction
    var pendingDangerAction: PendingDangerAction? by overlay::pendingDangerAction
    var emergencyDisabledDialog: String? by overlay::emergencyDisabledDialog

    /**
     * Same delegation to transient: writing retryCount here changes transient.retryCount.
     */
    var retryCount: Int by transient::retryCount
    var channelEventMessage: String? by transient::channelEventMessage
    var directCallReturnNotice: String? by transient::directCallReturnNotice

    val isRequiredUpdateBlocking get() = appUpdateState is AppUpdateUiState.Required
    /**
     * Uses the press flag of the active mode, so during a direct call a channel press does not
     * count as speaking.
     */
    val isSpeaking get() = if (directCallActive) directCallLocalPressing else channelLocalPressing
    /**
     * With remoteSpeaker set to some name and the local user pressing, this is false, because the
     * local press takes precedence.
     */
    val someoneElseSpeaking get() = remoteSpeaker != null && !isSpeaking
    /**
     * The direct-call-return part is time based, so this value can flip back to false once the
     * window passes, even if no state changes.
     */
    val directCallNetworkUiSuppressed
        get() = direct.overlayOpen || directCallActive || shouldSuppressNetworkToneForDirectCallReturn()
    val connectionDisplay
        get() = deriveRoomConnectionDisplay(
            connectionState = connState,
            directCallNetworkUiSuppressed = directCallNetworkUiSuppressed
        )
    val channelDisplayConnState get() = connectionDisplay.channelState
    val connectionStatusText get() = connectionDisplay.connectionStatusText
    val channelDisplayStatusText get() = connectionDisplay.channelStatusText
    /**
     * Any open sheet, pending action, approval notice or local emergency counts as an overlay.
     * pttInputEnabled requires this to be false, so a new sheet or dialog that should block PTT
     * input must be added here.
     */
    val roomOverlayOpen
        get() = overlay.showToneSettings ||
            direct.overlayOpen ||
            overlay.showProfileSheet ||
            overlay.showMoreMenu ||
            overlay.showChannelSheet ||
            overlay.showCreateChannel ||
            overlay.showJoinChannel ||
            overlay.showMembersSheet ||
            overlay.showInviteSheet ||
            overlay.showTransmitProtectionSheet ||
            overlay.showOwnerExitConfirm ||
            overlay.pendingChannelSwitch != null ||
            overlay.pendingBottomAction != null ||
            overlay.pendingDangerAction != null ||
            overlay.emergencyDisabledDialog != null ||
            approvalNotice != null ||
            overlay.showTransferOwner ||
            overlay.showSpeakerSheet ||
            overlay.showNetworkSheet ||
            emergencyMode
    /**
     * The remote event is dropped once transient marks it expired, but the initiator name is still
     * looked up from the members list using that event's userId.
     */
    val emergencyUiState
        get() = EmergencyUiState.from(
            localActive = emergencyMode,
            localStartMs = emergencyStartMs,
            remoteEvent = remoteEmergencyEvent.takeUnless { transient.remoteEmergencyExpired },
            remoteReceivedAtMs = transient.remoteEmergencyReceivedAtMs,
            IdentityDisplay.emergencyInitiatorName(
                members = ownerExitState.members,
                userId = remoteEmergencyEvent?.userId
            )
        )
    /**
     * True only for an active emergency that was not started locally.
     */
    val remoteEmergencyReceiving get() = emergencyUiState.active && !emergencyUiState.isLocal
    /**
     * Idle means no isolated call audio, no local press, no remote speaker and no emergency, while
     * the channel shows CONNECTED.
     */
    val isUpdatePromptVoiceIdle
        get() = !directCallVoiceIsolated &&
            !channelLocalPressing &&
            !someoneElseSpeaking &&
            !emergencyUiState.active &&
            channelDisplayConnState == PttLiveKitManager.ConnState.CONNECTED
    /**
     * When the state is still Speaking after the channel press has been released, it is shown as
     * Acquiring; every other state passes through unchanged.
     */
    val displayPttState
        get() = when {
            state is PttUiState.Speaking && !channelLocalPressing -> PttUiState.Acquiring
            else -> state
        }
    val talkieState
        get() = TalkieUiState.from(
            pttState = displayPttState,
            connState = channelDisplayConnState,
            emergency = emergencyUiState.active,
            receiving = someoneElseSpeaking
        )
    /**
     * A spectrum appears only for a remote speaker. An emergency or a direct-call press comes
     * first and gives an empty array.
     */
    val miniVuSamples
        get() = when {
            emergencyUiState.active -> FloatArray(0)
            directCallLocalPressing -> FloatArray(0)
            someoneElseSpeaking -> remoteSpectrum
            else -> FloatArray(0)
        }
    val miniVuLevel
        get() = when {
            emergencyUiState.active -> 0f
            directCallLocalPressing -> 0f
            someoneElseSpeaking -> remoteLevel
            else -> 0f
        }
    /**
     * Order sets precedence: emergency beats muted, and muted beats a remote speaker, so a muted
     * channel shows MUTED even while someone talks.
     */
    val miniVuMode
        get() = when {
            emergencyUiState.active -> MiniVuMode.EMERGENCY
            overlay.channelMuted -> MiniVuMode.MUTED
            directCallLocalPressing -> MiniVuMode.IDLE
            someoneElseSpeaking -> MiniVuMode.REMOTE
            else -> MiniVuMode.IDLE
        }
    /**
     * True while any local press is held or the channel state is still Speaking.
     */
    val pttReleaseInProgress
        get() = directCallLocalPressing || channelLocalPressing || state is PttUiState.Speaking
    /**
     * A required update blocks new input but allows it while pttReleaseInProgress holds, so a
     * press already under way can still end. Input also needs mic permission, no overlay, no
     * remote emergency, and either an active call or a ready channel.
     */
    val pttInputEnabled
        get() = transient.hasMicPermission &&
            (!isRequiredUpdateBlocking || pttReleaseInProgress) &&
            !roomOverlayOpen &&
            !remoteEmergencyReceiving &&
            (directCallActive || channelPttReady)
    /**
     * Null when the room's group is absent from the loaded list; channelAccessLost relies on this.
     */
    val currentGroup: GroupDto? get() = groups.groups.find { it.id == groupId }
    val currentRoomMember: GroupMemberDto? get() = ownerExitState.members.find { it.userId == currentUserId }
    val currentRoomDisplayName
        get() = IdentityDisplay.currentAccountDisplayName(
            member = currentRoomMember,
            accountDisplay = accountDisplay
        )
    /**
     * The role counts as loaded once either source reports a user id.
     */
    val roleLoaded get() = ownerExitState.currentUserId != null || currentUserId != null
    /**
     * A null currentUserId never counts as the group's owner.
     */
    val isOwnerByGroup get() = currentUserId != null && currentGroup?.ownerId == currentUserId
    /**
     * Role strings are compared exactly, so only "owner" and "admin" qualify. Ownership recorded
     * on the group also qualifies.
     */
    val canManageChannel
        get() = roleLoaded && (
            ownerExitState.currentRole == "owner" ||
                ownerExitState.currentRole == "admin" ||
                isOwnerByGroup
            )
    val isChannelOwner
        get() = roleLoaded &&
            (ownerExitState.currentRole == "owner" || isOwnerByGroup)
    /**
     * Owners by either rule cannot leave. An isOfficial of null counts as not official.
     */
    val canLeaveChannel
        get() = roleLoaded &&
            ownerExitState.currentRole != "owner" &&
            !isOwnerByGroup &&
            currentGroup?.isOfficial != true
    /**
     * Dissolving needs owner rights, a non-official group and at most one member. For example, an
     * owner alone gives size 1, which passes; an empty list also passes.
     */
    val canDissolveChannel
        get() = roleLoaded &&
            (ownerExitState.currentRole == "owner" || isOwnerByGroup) &&
            currentGroup?.isOfficial != true &&
            ownerExitState.members.size <= 1
    /**
     * Non-managers always see 0, and a group with no entry in the map also gives 0.
     */
    val pendingJoinRequestCount
        get() = if (canManageChannel) {
            pendingJoinRequestCounts[groupId] ?: 0
        } else {
            0
        }
    /**
     * Reported only after a successful list load, so while the list is loading or has failed, a
     * missing group does not count as lost access.
     */
    val channelAccessLost get() = groupListState is GroupListUiState.Success && currentGroup == null
    /**
     * The name match is checked first, so its message wins even when emergencyEnabled is false. An
     * emergencyEnabled of null is not treated as disabled.
     */
    val emergencyDisabledReason
        get() = when {
            currentGroup?.name == "官方公共频道" -> "官方公共频道暂不支持紧急报警，功能在自建频道可用"
            currentGroup?.emergencyEnabled == false -> "本频道管理员已关闭紧急报警"
            else -> null
        }

    val activeDirectCall: DirectCallUiState.Active?
        get() = directCallState as? DirectCallUiState.Active

    /**
     * maxOf only ever extends the window. If suppression already runs until now plus 4000 ms, a
     * call with 2500 ms keeps the later end.
     */
    fun suppressNetworkTonesForUiAction(reason: String, durationMs: Long = 2_500L) {
        tone.uiToneSuppressionUntilMs = maxOf(
            tone.uiToneSuppressionUntilMs,
            System.currentTimeMillis() + durationMs
        )
        Log.d("RoomScreen", "[tone] suppress network prompts reason=$reason durationMs=$durationMs")
    }

    /**
     * True while the latest overlay state is open or the UI-action window has not yet passed.
     */
    fun shouldSuppressNetworkToneForUiAction(): Boolean {
        return latestRoomOverlayOpen.value ||
            System.currentTimeMillis() < tone.uiToneSuppressionUntilMs
    }

    /**
     * Same extend-only rule with a 5 s default. directCallNetworkUiSuppressed also reads this
     * window.
     */
    fun suppressNetworkTonesForDirectCallReturn(reason: String, durationMs: Long = 5_000L) {
        tone.directCallReturnSuppressUntilMs = maxOf(
            tone.directCallReturnSuppressUntilMs,
            System.currentTimeMillis() + durationMs
        )
        Log.d(
            "RoomScreen",
            "[tone] suppress direct-call return network prompts reason=$reason durationMs=$durationMs"
        )
    }

    fun shouldSuppressNetworkToneForDirectCallReturn(): Boolean {
        return System.currentTimeMillis() < tone.directCallReturnSuppressUntilMs
    }

    /**
     * When no manager is current, the safe call skips the route restore and the tone still plays.
     */
    fun playTone(event: PttEvent, priority: Int = 1, reason: String = "tone_${event.name.lowercase()}") {
        PttLiveKitManager.current()?.restorePreferredAudioRoute(reason)
        PttTonePlayer.playEvent(event, priority)
    }

    /**
     * Order of checks: a local press, then the suppression windows, then the per-event minimum
     * interval.
     */
    fun playNetworkTone(event: PttEvent, minIntervalMs: Long = 2_500L) {
        if (latestChannelLocalPressing.value || latestDirectCallLocalPressing.value) {
            return
        }
        if (shouldSuppressNetworkToneForUiAction() || shouldSuppressNetworkToneForDirectCallReturn()) {
            return
        }
        val now = System.currentTimeMillis()
        // Intervals are tracked per event, and an event never played reads as 0, so it plays. For
        // example, last play at 10000, now 11000 and interval 2500 gives 1000 < 2500, so the tone
        // is skipped.
        if (now - (tone.lastNetworkToneMs[event] ?: 0L) < minIntervalMs) {
            return
        }
        // The timestamp is recorded only when the tone actually plays, so skipped calls do not
        // push the interval forward.
        tone.lastNetworkToneMs[event] = now
        playTone(event, priority = 1, reason = "network_tone_${event.name.lowercase()}")
    }

    fun playChannelReadyToneOnce(
        reason: String = "channel_found_ready",
        respectPttSuppression: Boolean = true,
        requireArmed: Boolean = true,
        allowDuringUiSuppression: Boolean = false
    ) {
        // With requireArmed, the tone plays at most once per arming, because this method clears
        // the flag when it plays.
        if (requireArmed && !toneGroup.channelReadyToneArmed) {
            return
        }
        if (!allowDuringUiSuppression && shouldSuppressNetworkToneForUiAction()) {
            return
        }
        val now = System.currentTimeMillis()
        // Skipped within 2 s of the last PTT press, unless respectPttSuppression is false.
        if (respectPttSuppression && now - tone.lastPttPressMs < 2_000L) {
            return
        }
        // Repeat tones for the same group are held off for 5 s. A different groupId plays at once.
        if (
            tone.lastChannelReadyToneGroupId == groupId &&
            now - tone.lastChannelReadyToneMs < 5_000L
        ) {
            return
        }
        tone.lastChannelReadyToneGroupId = groupId
        tone.lastChannelReadyToneMs = now
        toneGroup.channelReadyToneArmed = false
        playTone(PttEvent.CHANNEL_FOUND, reason = reason)
    }

    /**
     * Unlike the interval check, suppression disarms the flag, so a reconnection that happens
     * during a suppression window never plays this tone later.
     */
    fun playReconnectReadyToneOnce(reason: String = "reconnected_ready") {
        if (!toneGroup.reconnectReadyToneArmed) {
            return
        }
        if (shouldSuppressNetworkToneForDirectCallReturn() || shouldSuppressNetworkToneForUiAction()) {
            toneGroup.reconnectReadyToneArmed = false
            return
        }
        val now = System.currentTimeMillis()
        // Inside the 2.5 s interval the flag stays armed, so a later call can still play.
        if (now - tone.lastReconnectReadyToneMs < 2_500L) {
            return
        }
        tone.lastReconnectReadyToneMs = now
        toneGroup.reconnectReadyToneArmed = false
        // Clearing the channel-ready flag as well stops a second CHANNEL_FOUND tone for the same
        // reconnection.
        toneGroup.channelReadyToneArmed = false
        playTone(PttEvent.CHANNEL_FOUND, reason = reason)
    }

    fun leaveRoomAndBack() {
        // leavingRoom is set before the launch and never reset here, so repeat calls do nothing,
        // even while the first coroutine is still running.
        if (transient.leavingRoom) return
        transient.leavingRoom = true
        // Inside the coroutine, leaving the group, notifying the view model and navigating back
        // run in order.
        coroutineScope.launch {
            runtimeSession.leaveGroup(groupId, reason = "exit_talk")
            pttVm.onLeave()
            args.onBack()
        }
    }
}
