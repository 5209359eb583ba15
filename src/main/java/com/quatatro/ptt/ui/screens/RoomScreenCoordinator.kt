/*
 * Builds the room screen by collecting view-model snapshots, remembered UI state and platform
 * handles into one RoomScreenScope, then running the room's effect composables, content and back
 * handler against it. RoomScreenRoute gets everything from rememberRoomScreenCoordinatorDeps and
 * derives two flags from it: whether any overlay is open, and whether a remote emergency is being
 * received. Fast-changing flags are wrapped with rememberUpdatedState, so effects that were
 * started once still read current values. The permission launcher writes its results back into the
 * shared transient state, which every effect group sees through the same scope.
 */
package com.quatatro.ptt.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quatatro.ptt.data.livekit.PttEmergencyEvent
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.location.EmergencyLocationProvider
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.ui.components.LocalToast
import com.quatatro.ptt.ui.identity.IdentityDisplay
import com.quatatro.ptt.vm.AppUpdateUiState
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun RoomScreenRoute(args: RoomScreenArgs) {
    val coordinatorDeps = rememberRoomScreenCoordinatorDeps(args)
    val transient = coordinatorDeps.transient
    val environment = coordinatorDeps.environment
    val overlayOpen = deriveRoomOverlayOpen(
        coordinatorDeps.overlay,
        coordinatorDeps.directCall,
        coordinatorDeps.groups,
        coordinatorDeps.ptt.emergencyMode
    )
    // Combines the local emergency snapshot, the remote event from LiveKit and the expiry flag in
    // transient state.
    val remoteEmergencyReceiving = deriveRemoteEmergencyReceiving(
        coordinatorDeps.ptt,
        coordinatorDeps.groups,
        transient,
        coordinatorDeps.remoteEmergencyState
    )

    // The latest* entries let long-running effects read the newest flag values without being
    // restarted when those values change.
    val scope = RoomScreenScope(
        args = args,
        ptt = coordinatorDeps.ptt,
        direct = coordinatorDeps.directCall,
        groups = coordinatorDeps.groups,
        appUpdateState = coordinatorDeps.updateState,
        appUpdateDownloadState = coordinatorDeps.updateDownloadState,
        overlay = coordinatorDeps.overlay,
        transient = transient,
        initialTarget = coordinatorDeps.initialTarget,
        tone = coordinatorDeps.tones,
        toneGroup = coordinatorDeps.toneGroups,
        environment = environment,
        remoteEmergencyEvent = coordinatorDeps.remoteEmergencyState,
        latestRoomOverlayOpen = rememberUpdatedState(overlayOpen),
        latestDirectCallActive = rememberUpdatedState(coordinatorDeps.directCall.active),
        latestRemoteEmergencyReceiving = rememberUpdatedState(remoteEmergencyReceiving),
        latestChannelLocalPressing = coordinatorDeps.ptt.liveChannelLocalPressing,
        latestDirectCallLocalPressing = coordinatorDeps.directCall.liveLocalPressing
    )

    // Every effect group receives this same scope instance, so they share the overlay, transient
    // and tone state objects.
    RoomInitialAndOverlayEffects(scope)
    RoomDriveEffects(scope)
    RoomToneEffects(scope)
    RoomDirectCallEffects(scope)
    RoomPermissionEffects(scope)
    RoomLifecycleEffects(scope)
    RoomGroupEffects(scope)
    RoomScreenContent(scope)
    RoomScreenBackHandler(scope)
}

@Composable
private fun rememberRoomScreenCoordinatorDeps(
    args: RoomScreenArgs
): RoomScreenCoordinatorDeps {
    val ptt = collectRoomPttSnapshot(args.pttVm)
    val directCall = collectRoomDirectCallSnapshot(args.directCallVm)
    val groups = collectRoomGroupSnapshot(args.groupListVm, args.ownerExitVm)
    val updateState = collectRoomUpdateState(args.appUpdateVm)
    val updateDownloadState = collectRoomUpdateDownloadState(args.appUpdateVm)
    val context = LocalContext.current
    val overlay = rememberRoomOverlayState(context)
    // Has no keys, so the permission checks inside run only on first composition; later permission
    // changes arrive only through the launcher callback.
    val transient = remember {
        roomTransientState(context = context)
    }
    // Keyed on room and direct-call target, so switching either one starts with a fresh
    // initial-target state.
    val initialTarget = remember(args.groupId, args.initialDirectCallTargetUserId) {
        RoomInitialTargetState()
    }
    val tones = remember {
        roomToneState()
    }
    // The isCurrentRoom result is not a key, so it is read only when groupId or the suppress flag
    // changes. For example, suppress false and not yet in this room gives joined false and skip
    // true; suppress true, or already in this room, gives joined true and skip false.
    val toneGroups = remember(args.groupId, args.suppressInitialReadyTone) {
        val currentRoomAlreadyJoined =
            args.suppressInitialReadyTone || args.pttVm.isCurrentRoom(args.groupId)
        roomToneGroupState(
            currentRoomAlreadyJoined = currentRoomAlreadyJoined,
            skipFirstReadyTone = !currentRoomAlreadyJoined && !args.suppressInitialReadyTone
        )
    }
    val environment = rememberRoomEnvironment(
        showNetworkSheet = overlay.showNetworkSheet,
        transient = transient
    )
    // Used when no LiveKit manager is active, so there is always a flow to collect.
    val fallbackEmergencyFlow = remember { MutableStateFlow<PttEmergencyEvent?>(null) }
    // When no manager is present, the null-holding fallback flow is collected instead; each
    // recomposition picks whichever source is current.
    val liveKitManager = PttLiveKitManager.current()
    val remoteEmergencyState = (liveKitManager?.remoteEmergencyEvent
        ?: fallbackEmergencyFlow)
        .collectAsState()

    // Only the collected value is passed on; reading it here during composition makes a new remote
    // event trigger recomposition.
    return RoomScreenCoordinatorDeps(
        ptt = ptt,
        directCall = directCall,
        groups = groups,
        updateState = updateState,
        updateDownloadState = updateDownloadState,
        overlay = overlay,
        transient = transient,
        initialTarget = initialTarget,
        tones = tones,
        toneGroups = toneGroups,
        environment = environment,
        remoteEmergencyState = remoteEmergencyState.value
    )
}

private data class RoomScreenCoordinatorDeps(
    val ptt: RoomPttSnapshot,
    val directCall: RoomDirectCallSnapshot,
    val groups: RoomGroupSnapshot,
    val updateState: AppUpdateUiState,
    val updateDownloadState: AppUpdateDownloadState,
    val overlay: RoomOverlayState,
    val transient: RoomTransientState,
    val initialTarget: RoomInitialTargetState,
    val tones: RoomToneState,
    val toneGroups: RoomToneGroupState,
    val environment: RoomEnvironment,
    val remoteEmergencyState: PttEmergencyEvent?
)

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older versions it
 * counts as granted without a check.
 */
private fun roomTransientState(context: Context): RoomTransientState =
    RoomTransientState(
        initialMicPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED,
        initialNotificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    )

private fun roomToneState(): RoomToneState = RoomToneState()

/**
 * Maps the caller's naming onto the state's field names: joined becomes returningToExistingRoom
 * and skip becomes channelReadyInitiallyArmed.
 */
private fun roomToneGroupState(
    currentRoomAlreadyJoined: Boolean,
    skipFirstReadyTone: Boolean
): RoomToneGroupState =
    RoomToneGroupState(
        returningToExistingRoom = currentRoomAlreadyJoined,
        channelReadyInitiallyArmed = skipFirstReadyTone
    )

@Composable
private fun rememberRoomEnvironment(
    showNetworkSheet: Boolean,
    transient: RoomTransientState
): RoomEnvironment {
    val context = LocalContext.current
    val toast = LocalToast.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    val locationProvider = remember(context) { EmergencyLocationProvider(context) }
    val scope = rememberCoroutineScope()
    // A permission that is missing from the results map counts as denied, because the code
    // compares with == true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        transient.hasMicPermission = results[Manifest.permission.RECORD_AUDIO] == true
        // Below API 33 the notification flag is left unchanged, so it keeps the value set at first
        // composition (true).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            transient.hasNotifPermission = results[Manifest.permission.POST_NOTIFICATIONS] == true
        }
    }
    // Keyed on showNetworkSheet, so the text is rebuilt every time the network sheet opens or
    // closes.
    val backgroundProtectionText = remember(context, showNetworkSheet) {
        BackgroundProtectionText(context)
    }
    return RoomEnvironment(
        context = context,
        toast = toast,
        lifecycleOwner = lifecycleOwner,
        configuration = configuration,
        emergencyLocationProvider = locationProvider,
        coroutineScope = scope,
        permissionLauncher = permissionLauncher,
        backgroundProtectionText = backgroundProtectionText
    )
}

/**
 * Any single open sheet, pending confirmation, dialog or approval notice makes the result true.
 * Emergency mode also counts as an overlay.
 */
private fun deriveRoomOverlayOpen(
    overlay: RoomOverlayState,
    directCall: RoomDirectCallSnapshot,
    groups: RoomGroupSnapshot,
    emergencyMode: Boolean,
): Boolean =
    overlay.showToneSettings ||
        directCall.overlayOpen ||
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
        groups.approvalNotice != null ||
        overlay.showTransferOwner ||
        overlay.showSpeakerSheet ||
        overlay.showNetworkSheet ||
        emergencyMode

/**
 * Returns true only for an emergency that was started by another user and is still active.
 */
private fun deriveRemoteEmergencyReceiving(
    ptt: RoomPttSnapshot,
    groups: RoomGroupSnapshot,
    transient: RoomTransientState,
    remoteEmergencyState: PttEmergencyEvent?,
): Boolean {
    // An expired remote event is passed as null. The initiator name is still looked up from the
    // raw event's userId, or from a null id when there is no event.
    val state = EmergencyUiState.from(
        ptt.emergencyMode,
        ptt.emergencyStartMs,
        remoteEmergencyState.takeUnless { transient.remoteEmergencyExpired },
        transient.remoteEmergencyReceivedAtMs,
        IdentityDisplay.emergencyInitiatorName(groups.ownerExitState.members, remoteEmergencyState?.userId),
    )
    return state.active && !state.isLocal
}
