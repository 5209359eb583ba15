/*
 * Draws the room screen's overlay layer: a more-options menu, the app update dialog, and sheets
 * for transmit protection, audio output, network, tones and profile. Every visibility flag and
 * pending action is a mutable field on the shared RoomScreenScope. Each sheet's dismiss and close
 * callbacks clear only its own flag. The menu hands off to another overlay by clearing
 * showMoreMenu and setting the target flag in the same callback. Risky menu choices are only
 * recorded in pendingDangerAction or pendingBottomAction for other code to handle.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.Composable
import com.quatatro.ptt.ui.ToneSettingsScreen
import com.quatatro.ptt.ui.components.Sheet

@Composable
internal fun RoomSettingsOverlays(scope: RoomScreenScope) {
    RoomMoreMenu(scope)
    RoomUpdateAndSafetyOverlays(scope)
    RoomAudioAndProfileOverlays(scope)
}

@Composable
private fun RoomMoreMenu(scope: RoomScreenScope) {
    Sheet(visible = scope.showMoreMenu, onDismiss = { scope.showMoreMenu = false }) {
        // Each navigation callback clears showMoreMenu first, so the menu does not stay open under
        // the overlay it opens. The press-mode change instead updates scope state and persists it
        // through PttPressModePreferenceStore, leaving the menu open.
        MoreSheet(
            isOwner = scope.canManageChannel,
            isMultiPerson = scope.isChannelOwner,
            canLeave = scope.canLeaveChannel,
            canDissolve = scope.canDissolveChannel,
            backgroundListening = scope.driveModeEnabled,
            onToneSettings = { scope.showMoreMenu = false; scope.showToneSettings = true },
            pttPressMode = scope.pttPressMode,
            onPttPressModeChange = { mode ->
                scope.pttPressMode = mode
                PttPressModePreferenceStore.set(scope.context, mode)
            },
            onInvite = { scope.showMoreMenu = false; scope.showInviteSheet = true },
            onManageChannel = { scope.showMoreMenu = false; scope.onManageChannel(scope.groupId) },
            onJoinRequests = { scope.showMoreMenu = false; scope.onJoinRequestsClick(scope.groupId) },
            onProfile = { scope.showMoreMenu = false; scope.showProfileSheet = true },
            onCheckUpdate = { scope.showMoreMenu = false; scope.appUpdateVm.checkForUpdateManual(68, "v11.56") },
            onAudioOutput = { scope.showMoreMenu = false; scope.showSpeakerSheet = true },
            onNetwork = { scope.showMoreMenu = false; scope.showNetworkSheet = true },
            onBackgroundListening = { scope.showMoreMenu = false; scope.pendingBottomAction = PendingAction.DRIVE },
            onTransmitProtection = { scope.showMoreMenu = false; scope.showTransmitProtectionSheet = true },
            onBackToChannelList = { scope.showMoreMenu = false; scope.pendingDangerAction = PendingDangerAction.EXIT_TALK },
            onLeaveChannel = {
                scope.showMoreMenu = false
                if (scope.isChannelOwner) {
                    // Owners get a dedicated confirmation: the exit dialog flag is set and
                    // ownerExitVm loads data for this group. Non-owners fall through to the
                    // generic danger-action path below.
                    scope.showOwnerExitConfirm = true
                    scope.ownerExitVm.load(scope.groupId)
                } else {
                    scope.pendingDangerAction = PendingDangerAction.LEAVE_CHANNEL
                }
            },
            onDissolveChannel = { scope.showMoreMenu = false; scope.pendingDangerAction = PendingDangerAction.DISSOLVE_CHANNEL },
            onLogout = { scope.showMoreMenu = false; scope.pendingDangerAction = PendingDangerAction.LOGOUT },
            onClose = { scope.showMoreMenu = false },
        )
    }
}

@Composable
private fun RoomUpdateAndSafetyOverlays(scope: RoomScreenScope) {
    // The dialog is composed unconditionally, and its state argument decides what, if anything,
    // appears. The version name and code here are the same literals passed to checkForUpdateManual
    // in the menu, so changing one means changing both.
    AppUpdateDialog(
        state = scope.appUpdateState,
        downloadState = scope.appUpdateDownloadState,
        currentVersionName = "v11.56",
        currentVersionCode = 68,
        onDismiss = scope.appUpdateVm::dismiss,
        onDownload = scope.appUpdateVm::startDownload,
        onRetry = scope.appUpdateVm::retryDownload,
        onCancelDownload = scope.appUpdateVm::cancelDownload,
        onResolveInstallAction = scope.appUpdateVm::resolveInstallAction,
    )
    Sheet(visible = scope.showTransmitProtectionSheet, onDismiss = { scope.showTransmitProtectionSheet = false }) {
        // With no current group, transmitLimitSeconds is null and emergency settings fall back to
        // enabled with a 60-second limit. A new transmit limit goes to both groupListVm and pttVm,
        // while the emergency policy goes only to groupListVm.
        TransmitProtectionSheet(
            transmitLimitSeconds = scope.currentGroup?.transmitProtectionSeconds,
            emergencyAllowed = scope.currentGroup?.emergencyEnabled ?: true,
            emergencyLimitSeconds = scope.currentGroup?.emergencyMaxSeconds ?: 60,
            onSetTransmitProtection = { seconds ->
                scope.groupListVm.updateTransmitProtection(scope.groupId, seconds)
                scope.pttVm.setTransmitProtectionSeconds(seconds)
            },
            onSetEmergencyPolicy = { enabled, maxSeconds ->
                scope.groupListVm.updateEmergencyPolicy(scope.groupId, enabled, maxSeconds)
            },
            onClose = { scope.showTransmitProtectionSheet = false },
        )
    }
}

@Composable
private fun RoomAudioAndProfileOverlays(scope: RoomScreenScope) {
    Sheet(visible = scope.showSpeakerSheet, onDismiss = { scope.showSpeakerSheet = false }) {
        AudioOutputSheet(
            selectedPreference = scope.audioRoutePreference,
            onRouteSelected = scope.pttVm::setAudioRoutePreference,
            onClose = { scope.showSpeakerSheet = false },
        )
    }
    Sheet(visible = scope.showNetworkSheet, onDismiss = { scope.showNetworkSheet = false }) {
        // A null rttMs shows "N/A"; otherwise 42 becomes "42 ms". Quality text is the enum
        // constant's name. Opening diagnostics closes this sheet before calling onOpenDiagnostics.
        NetworkSheet(
            connectionStatusText = scope.connectionStatusText,
            connectionQualityText = scope.ptt.networkQuality.name,
            rttText = scope.rttMs?.let { "$it ms" } ?: "N/A",
            backgroundListening = scope.driveModeEnabled,
            backgroundProtectionText = scope.backgroundProtectionText,
            onOpenBackgroundSettings = { OpenBackgroundProtectionSettings(scope.context) },
            onOpenDiagnostics = { scope.showNetworkSheet = false; scope.onOpenDiagnostics() },
            onClose = { scope.showNetworkSheet = false },
        )
    }
    Sheet(visible = scope.showToneSettings, onDismiss = { scope.showToneSettings = false }) {
        ToneSettingsScreen(onBack = { scope.showToneSettings = false })
    }
    Sheet(visible = scope.showProfileSheet, onDismiss = { scope.showProfileSheet = false }) {
        // Logout here calls scope.onLogout directly. The menu's logout instead only sets
        // pendingDangerAction to LOGOUT.
        ProfileScreen(onBack = { scope.showProfileSheet = false }, logout = scope.onLogout)
    }
}
