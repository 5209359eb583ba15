/*
 * Builds the room screen's argument bundle and turns the room's view-model flows into Compose
 * state snapshots. The argument builder copies its inputs unchanged, while each collect function
 * must be called during composition. There, collectAsState subscribes to each flow, and any
 * emission recomposes the caller, so a snapshot holds the values read in one recomposition. For
 * the room state and the local press flags, the State holder is returned alongside its value,
 * which lets code outside recomposition read the latest value instead of the captured one.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.vm.AppUpdateUiState
import com.quatatro.ptt.vm.AppUpdateViewModel
import com.quatatro.ptt.vm.DirectCallViewModel
import com.quatatro.ptt.vm.GroupListViewModel
import com.quatatro.ptt.vm.OwnerExitViewModel
import com.quatatro.ptt.vm.PttViewModel

/**
 * Each argument goes to the same-named RoomScreenArgs field unchanged, so a new field has to be
 * added both here and in RoomScreenArgs.
 */
fun createRoomScreenArgs(
    groupId: String,
    accountDisplay: String?,
    suppressInitialReadyTone: Boolean,
    initialDirectCallTargetUserId: String?,
    onBack: () -> Unit,
    onMembersClick: () -> Unit,
    onSwitchChannel: (String) -> Unit,
    onManageChannel: (String) -> Unit,
    onJoinRequestsClick: (String) -> Unit,
    onOpenDiagnostics: () -> Unit,
    onLogout: () -> Unit,
    pttKeyState: MutableState<Boolean>?,
    runtimeSession: PttRuntimeSessionController,
    pttVm: PttViewModel,
    directCallVm: DirectCallViewModel,
    groupListVm: GroupListViewModel,
    appUpdateVm: AppUpdateViewModel,
    ownerExitVm: OwnerExitViewModel
) = RoomScreenArgs(
    groupId = groupId,
    accountDisplay = accountDisplay,
    suppressInitialReadyTone = suppressInitialReadyTone,
    initialDirectCallTargetUserId = initialDirectCallTargetUserId,
    onBack = onBack,
    onMembersClick = onMembersClick,
    onSwitchChannel = onSwitchChannel,
    onManageChannel = onManageChannel,
    onJoinRequestsClick = onJoinRequestsClick,
    onOpenDiagnostics = onOpenDiagnostics,
    onLogout = onLogout,
    pttKeyState = pttKeyState,
    runtimeSession = runtimeSession,
    pttVm = pttVm,
    directCallVm = directCallVm,
    groupListVm = groupListVm,
    appUpdateVm = appUpdateVm,
    ownerExitVm = ownerExitVm
)

/**
 * Collects twenty-two flows, and a new value on any of them recomposes the caller and rebuilds the
 * whole snapshot.
 */
@Composable
fun collectRoomPttSnapshot(vm: PttViewModel): RoomPttSnapshot {
    // The collected State holders themselves are handed on as well as their current values.
    val roomState = vm.state.collectAsState()
    // Both the value and the holder are kept: channelLocalPressing is fixed for this
    // recomposition, while liveChannelLocalPressing always reports the current press state.
    val localPttActiveState = vm.localPttActive.collectAsState()
    // The collectAsState calls below run in a fixed order with no branches, which Compose requires
    // so each call keeps its own subscription across recompositions.
    return RoomPttSnapshot(
        state = roomState.value,
        liveState = roomState,
        channelLocalPressing = localPttActiveState.value,
        liveChannelLocalPressing = localPttActiveState,
        remoteSpeaker = vm.currentRemoteSpeaker.collectAsState().value,
        remotePttActive = vm.remotePttActive.collectAsState().value,
        remoteLevel = vm.currentRemoteLevel.collectAsState().value,
        localLevel = vm.currentLocalLevel.collectAsState().value,
        localVuLevel = vm.currentLocalVuLevel.collectAsState().value,
        networkQuality = vm.connectionQuality.collectAsState().value,
        remoteMetadata = vm.remoteMetadata.collectAsState().value,
        remoteSpectrum = vm.currentRemoteSpectrum.collectAsState().value,
        localSpectrum = vm.currentLocalSpectrum.collectAsState().value,
        remoteParticipantCount = vm.remoteParticipantCount.collectAsState().value,
        connState = vm.connectionState.collectAsState().value,
        channelPttReady = vm.pttReady.collectAsState().value,
        isSpeakerphoneOn = vm.isSpeakerphoneOn.collectAsState().value,
        audioRoutePreference = vm.audioRoutePreference.collectAsState().value,
        pttDuration = vm.pttDurationMs.collectAsState().value,
        transmitProtectionWarning = vm.transmitProtectionWarning.collectAsState().value,
        rttMs = vm.currentRttMs.collectAsState().value,
        emergencyMode = vm.emergencyMode.collectAsState().value,
        emergencyProgress = vm.emergencyProgress.collectAsState().value,
        emergencyStartMs = vm.emergencyStartMs.collectAsState().value
    )
}

/**
 * Follows the same pattern as the PTT snapshot on a smaller scale, keeping the local press flag
 * both as a value and as a live State.
 */
@Composable
fun collectRoomDirectCallSnapshot(vm: DirectCallViewModel): RoomDirectCallSnapshot {
    val state = vm.state.collectAsState()
    val localPttActiveState = vm.localPttActive.collectAsState()
    // Passing the holder lets a press handler check the current press state after this snapshot
    // has gone stale.
    return RoomDirectCallSnapshot(
        state = state.value,
        localPressing = localPttActiveState.value,
        liveLocalPressing = localPttActiveState
    )
}

/**
 * Collects seven flows from two view models, keeping only their values, so these are only as fresh
 * as the last recomposition.
 */
@Composable
fun collectRoomGroupSnapshot(
    groupListVm: GroupListViewModel,
    ownerExitVm: OwnerExitViewModel
): RoomGroupSnapshot = RoomGroupSnapshot(
    ownerExitState = ownerExitVm.state.collectAsState().value,
    groupListState = groupListVm.state.collectAsState().value,
    joinState = groupListVm.joinState.collectAsState().value,
    presenceMap = groupListVm.presenceMap.collectAsState().value,
    currentUserId = groupListVm.currentUserId.collectAsState().value,
    pendingJoinRequestCounts = groupListVm.pendingJoinRequestCounts.collectAsState().value,
    approvalNotice = groupListVm.approvalNotice.collectAsState().value
)

/**
 * Returns only the current value, and a new update state recomposes the caller.
 */
@Composable
fun collectRoomUpdateState(vm: AppUpdateViewModel): AppUpdateUiState = vm.state.collectAsState().value

@Composable
fun collectRoomUpdateDownloadState(vm: AppUpdateViewModel): AppUpdateDownloadState = vm.downloadState.collectAsState().value

/**
 * remember has no keys, so the first context passed is kept until this call site leaves
 * composition, and a later context is ignored.
 */
@Composable
fun rememberRoomOverlayState(context: Context): RoomOverlayState = remember { RoomOverlayState(context) }
