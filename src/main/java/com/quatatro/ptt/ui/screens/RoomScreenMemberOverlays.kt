/*
 * Draws the room's members sheet and invite sheet from flags on the shared RoomScreenScope, which
 * both read and write. The members sheet's callbacks clear showMembersSheet before opening the
 * invite sheet, join requests or a direct call. Presence counts come from the current group's
 * presence entry, with the local connection count as a fallback.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.Composable
import com.quatatro.ptt.ui.components.Sheet
import kotlinx.coroutines.launch

@Composable
internal fun RoomMemberOverlays(scope: RoomScreenScope) {
    Sheet(
        visible = scope.showMembersSheet,
        onDismiss = { scope.showMembersSheet = false },
        skipPartiallyExpanded = false,
    ) {
        // Remote participants plus the local user. For example, 2 remotes give 3. This is used
        // when there is no current group.
        val fallbackConnectedCount = scope.remoteParticipantCount + 1
        val displayedPresenceCounts = scope.currentGroup?.let { group ->
            RoomResolvedPresenceCounts(
                group = group,
                presence = scope.presenceMap[group.id],
                selected = true,
                currentOnlineCount = fallbackConnectedCount,
            )
        }
        MembersSheet(
            groupId = scope.groupId,
            mode = scope.memberSheetMode,
            accountDisplay = scope.accountDisplay,
            onlineCount = displayedPresenceCounts?.online ?: fallbackConnectedCount,
            totalCount = displayedPresenceCounts?.total ?: fallbackConnectedCount,
            localPressing = scope.channelLocalPressing,
            remoteSpeaker = scope.remoteSpeaker,
            connectionStatus = scope.connectionStatusText,
            currentUserId = scope.currentUserId,
            onAddClick = {
                scope.showMembersSheet = false
                scope.showInviteSheet = true
            },
            onRequestClick = {
                scope.showMembersSheet = false
                scope.onJoinRequestsClick(scope.groupId)
            },
            onClose = { scope.showMembersSheet = false },
            onPrivateVoiceCall = { member ->
                if (scope.isRequiredUpdateBlocking) {
                    // While an update is required, the call is refused and the sheet stays open.
                    // The toast is launched on the scope's coroutine scope because this callback
                    // is not suspending.
                    scope.coroutineScope.launch { showMemberUpdateRequiredToast(scope) }
                } else {
                    scope.showMembersSheet = false
                    scope.directCallVm.start(scope.groupId, member.userId)
                }
            },
            onMembershipChanged = {
                scope.groupListVm.refresh()
                scope.ownerExitVm.load(scope.groupId)
            },
        )
    }

    if (scope.showInviteSheet) {
        // With no current group loaded, the sheet gets a fixed display name and an empty invite
        // code.
        InviteSheet(
            groupId = scope.groupId,
            groupName = scope.currentGroup?.name ?: "当前频道",
            fallbackInviteCode = scope.currentGroup?.inviteCode.orEmpty(),
            onClose = { scope.showInviteSheet = false },
        )
    }
}
