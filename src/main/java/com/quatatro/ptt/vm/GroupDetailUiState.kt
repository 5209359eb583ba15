package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.GroupDetailData

/** One channel's detail: loading, the group with its members, or an error message. */
sealed interface GroupDetailUiState {
    data object Loading : GroupDetailUiState
    data class Success(val data: GroupDetailData) : GroupDetailUiState
    data class Error(val message: String) : GroupDetailUiState
}
