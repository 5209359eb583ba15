/*
 * Bundles member-screen inputs: the UI state with an optional Success state, the members, counts,
 * the current user's role, the direct-call policy and the unavailable text.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.vm.MembersUiState

internal data class MembersModel(
    val state: MembersUiState,
    val success: MembersUiState.Success?,
    val members: List<GroupMemberDto>,
    val currentMember: GroupMemberDto?,
    val onlineCount: Int,
    val totalCount: Int,
    val currentUserRole: String?,
    val directCallPolicy: String?,
    val directCallUnavailableText: String,
)
