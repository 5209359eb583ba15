package com.quatatro.ptt.vm

/**
 * PTT 客户端状态：
 * - Idle
 * - Acquiring
 * - Listening
 * - Speaking
 * - Releasing
 * - Failed(reason) 失败原因
 */
sealed interface PttUiState {
    data object Idle : PttUiState
    data object Acquiring : PttUiState
    data object Listening : PttUiState
    data object Speaking : PttUiState
    data object Releasing : PttUiState
    /**
     * Only Failed carries data: its reason text.
     */
    data class Failed(val reason: String) : PttUiState
}
