/*
 * Holds the states of a group-members screen: Loading, Error with a message, or Success with the
 * members and an optional group and call notice.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.data.dto.GroupMemberDto

sealed interface MembersUiState {
    data object Loading : MembersUiState
    data class Success(
        val members: List<GroupMemberDto>,
        val group: GroupDto? = null,
        val directCallNotice: String? = null,
    ) : MembersUiState
    data class Error(val message: String) : MembersUiState
}
