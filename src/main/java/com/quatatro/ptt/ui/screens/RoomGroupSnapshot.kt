/*
 * Collects the owner-exit, group-list and join states with presence, user id, join request counts
 * and an optional approval notice into one value.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.vm.GroupListUiState
import com.quatatro.ptt.vm.JoinApprovalNotice
import com.quatatro.ptt.vm.JoinUiState
import com.quatatro.ptt.vm.OwnerExitUiState

data class RoomGroupSnapshot(
    val ownerExitState: OwnerExitUiState,
    val groupListState: GroupListUiState,
    val joinState: JoinUiState,
    val presenceMap: Map<String, GroupPresence>,
    val currentUserId: String?,
    val pendingJoinRequestCounts: Map<String, Int>,
    val approvalNotice: JoinApprovalNotice?,
) {
    /**
     * Recomputed on each read: the groups only when the list state is Success, otherwise an empty
     * list.
     */
    val groups: List<GroupDto>
        get() = (groupListState as? GroupListUiState.Success)?.groups.orEmpty()
}
