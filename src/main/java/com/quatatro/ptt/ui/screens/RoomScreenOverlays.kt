/*
 * Draws the room screen's overlay layers from one shared RoomScreenScope: an emergency cover with
 * the direct call overlay and return notice, the owner exit and transfer flow, and confirmation
 * dialogs for toggles and destructive actions. Each overlay is shown by reading a flag or nullable
 * field on the scope, and its callbacks write that field back. Confirming or dismissing resets the
 * field, and the overlay drops out on the next recomposition. Owner transfer is chained through
 * the scope: exit confirm dialog, then transfer sheet via showTransferOwner, then a final dialog
 * via pendingTransferUserId.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.ui.components.Sheet
import com.quatatro.ptt.ui.components.room.OwnerExitConfirmDialog
import com.quatatro.ptt.ui.components.room.TransferOwnerSheet
import com.quatatro.ptt.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * The emergency cover is composed only while scope.emergencyMode is true. DirectCallOverlay is
 * always composed and gets the whole directCallState, so whether it shows anything is decided by
 * that state.
 */
@Composable
internal fun RoomEmergencyAndDirectOverlays(scope: RoomScreenScope) {
    if (scope.emergencyMode) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xAA000000))
        ) {
            // matchParentSize makes the blocker cover exactly the dimmed box without taking part
            // in measuring it, so the box's size still comes from fillMaxSize.
            EmergencyTouchBlocker(modifier = Modifier.matchParentSize())
            Box(
                modifier = Modifier.fillMaxSize().padding(18.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The method reference calls pttVm.cancelEmergency directly; the cover itself goes
                // away only when emergencyMode turns false.
                EmergencyActiveSheet(onEndEmergency = scope.pttVm::cancelEmergency)
            }
        }
    }

    DirectCallOverlay(
        state = scope.directCallState,
        onAccept = scope.directCallVm::acceptIncoming,
        onReject = scope.directCallVm::rejectIncoming,
        onCancel = scope.directCallVm::cancelCalling,
        onEnd = scope.directCallVm::endActive,
        onDismiss = scope.directCallVm::clear,
        onRetry = scope.directCallVm::retryLastCall
    )
    // The notice stays up as long as directCallReturnNotice is non-null. Nothing in this function
    // clears it, so how long it shows depends on whoever sets the field.
    if (scope.directCallReturnNotice != null) {
        Box(
            modifier = Modifier.fillMaxSize().padding(top = 18.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                "已返回频道",
                modifier = Modifier
                    .background(AppColors.dark.bgTertiary, RoundedCornerShape(8.dp))
                    .border(1.dp, AppColors.dark.accent.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = AppColors.dark.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The Unit? result is the value of let: Unit when a transfer is pending and the dialog was
 * composed, or null otherwise.
 */
@Composable
internal fun RoomOwnerOverlays(scope: RoomScreenScope): Unit? {
    // Choosing transfer closes this dialog and opens the transfer sheet. Choosing dissolve calls
    // directOwnerExit with no successor.
    OwnerExitConfirmDialog(
        show = scope.showOwnerExitConfirm,
        memberCount = scope.ownerExitState.members.size,
        loading = scope.ownerExitState.loading,
        onTransferThenExit = {
            scope.showOwnerExitConfirm = false
            scope.showTransferOwner = true
        },
        onDissolve = {
            scope.showOwnerExitConfirm = false
            scope.ownerExitVm.directOwnerExit(scope.groupId)
        },
        onDismiss = { scope.showOwnerExitConfirm = false }
    )
    // Picking a member closes the sheet and stages the userId, and that staged value makes the
    // confirm dialog below appear.
    Sheet(visible = scope.showTransferOwner, onDismiss = { scope.showTransferOwner = false }) {
        TransferOwnerSheet(
            members = scope.ownerExitState.transferCandidates,
            onSelect = { userId ->
                scope.showTransferOwner = false
                scope.pendingTransferUserId = userId
            }
        )
    }
    // ownerExit is called with the staged id only from the confirm button. Confirming, cancelling
    // or dismissing all clear pendingTransferUserId first.
    return scope.pendingTransferUserId?.let { userId ->
        AlertDialog(
            onDismissRequest = { scope.pendingTransferUserId = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.pendingTransferUserId = null
                    scope.ownerExitVm.ownerExit(scope.groupId, userId)
                }) { Text("确认转让") }
            },
            dismissButton = {
                TextButton(onClick = { scope.pendingTransferUserId = null }) { Text("取消") }
            },
            title = { Text("转让频道群主") },
            text = { Text("确认将频道群主转让给该成员？转让后你将不再是群主。") },
            containerColor = Color(0xFF0B0B0B),
            titleContentColor = Color(0xFFFFF8ED),
            textContentColor = Color(0xFFAAA197)
        )
    }
}

@Composable
internal fun RoomConfirmationOverlays(scope: RoomScreenScope): Unit? {
    // Both bottom actions are toggles: currentState passes the present value, and confirming
    // negates it. For example, channelMuted false becomes true.
    scope.pendingBottomAction?.let { action ->
        BottomActionConfirmDialog(
            action = action,
            currentState = when (action) {
                PendingAction.DRIVE -> scope.driveModeEnabled
                PendingAction.MUTE -> scope.channelMuted
            },
            onConfirm = {
                when (action) {
                    PendingAction.DRIVE -> scope.driveModeEnabled = !scope.driveModeEnabled
                    PendingAction.MUTE -> scope.channelMuted = !scope.channelMuted
                }
                scope.pendingBottomAction = null
            },
            onDismiss = { scope.pendingBottomAction = null }
        )
    }

    // Like the method above, this returns Unit when a danger action is pending and null otherwise.
    return scope.pendingDangerAction?.let { action ->
        DangerActionConfirmDialog(
            action = action,
            onConfirm = {
                when (action) {
                    PendingDangerAction.EXIT_TALK -> scope.leaveRoomAndBack()
                    PendingDangerAction.LEAVE_CHANNEL -> scope.ownerExitVm.leaveChannel(scope.groupId)
                    PendingDangerAction.DISSOLVE_CHANNEL -> scope.ownerExitVm.dissolveChannel(scope.groupId)
                    // For logout, leaveGroup, pttVm.onLeave(true) and onLogout run one after
                    // another inside the launched coroutine. pendingDangerAction is cleared right
                    // after the launch, so the dialog closes before that sequence finishes.
                    PendingDangerAction.LOGOUT -> scope.coroutineScope.launch {
                        scope.runtimeSession.leaveGroup(scope.groupId, "logout")
                        scope.pttVm.onLeave(true)
                        scope.onLogout()
                    }
                }
                scope.pendingDangerAction = null
            },
            onDismiss = { scope.pendingDangerAction = null }
        )
    }
}
