package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.GroupDto

/** The channel list: loading, the user's groups, or a load/create error message. */
sealed interface GroupListUiState {
    data object Loading : GroupListUiState
    data class Success(val groups: List<GroupDto>) : GroupListUiState
    data class Error(val message: String) : GroupListUiState
}
