/*
 * Lays out the room screen from one shared RoomScreenScope and handles back presses against the
 * same scope's flags. RoomScreenContent stacks its layers in composition order, so later layers
 * draw on top: the connection overlay, the main column and the optional update overlay inside a
 * padded box, then six overlay groups above all of them.
 */
package com.quatatro.ptt.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.ui.theme.AppColors

@Composable
internal fun RoomScreenContent(scope: RoomScreenScope) {
    Scaffold(
        topBar = {},
        containerColor = AppColors.dark.bgPrimary,
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(AppColors.dark.bgPrimary)
        ) {
            // Composed first, so the main column and everything after it draw over this overlay.
            RoomConnectionOverlay(scope)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                RoomMainColumn(scope)
            }

            RoomOptionalUpdateOverlay(scope)
        }

        // These groups sit outside the padded box, so the scaffold padding does not apply to them,
        // and they draw above everything in the box.
        RoomEmergencyAndDirectOverlays(scope)
        RoomOwnerOverlays(scope)
        RoomChannelOverlays(scope)
        RoomMemberOverlays(scope)
        RoomSettingsOverlays(scope)
        RoomConfirmationOverlays(scope)
    }
}

@Composable
internal fun RoomScreenBackHandler(scope: RoomScreenScope) {
    // Back is always consumed; it closes the topmost open sheet unless emergency mode is active.
    BackHandler {
        if (!scope.emergencyMode && !scope.emergencySlideDragging) {
            // Only the first true branch runs per press. With the channel and members sheets both
            // open, the first press closes the channel sheet and a second closes the members
            // sheet. With nothing open, the press does nothing.
            when {
                scope.showChannelSheet -> scope.showChannelSheet = false
                scope.showMembersSheet -> scope.showMembersSheet = false
                scope.showInviteSheet -> scope.showInviteSheet = false
                scope.showMoreMenu -> scope.showMoreMenu = false
                scope.showToneSettings -> scope.showToneSettings = false
                scope.showProfileSheet -> scope.showProfileSheet = false
                scope.showTransmitProtectionSheet -> scope.showTransmitProtectionSheet = false
                scope.showSpeakerSheet -> scope.showSpeakerSheet = false
                scope.showNetworkSheet -> scope.showNetworkSheet = false
                scope.pendingBottomAction != null -> scope.pendingBottomAction = null
                scope.pendingDangerAction != null -> scope.pendingDangerAction = null
            }
        }
    }
}
