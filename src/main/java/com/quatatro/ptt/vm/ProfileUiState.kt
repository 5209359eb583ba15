package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.UserProfileDto

/**
 * ProfileScreen 的 UI 状态。
 */
sealed interface ProfileUiState {

    /** 加载中。 */
    data object Loading : ProfileUiState

    /**
     * 已加载 profile。
     */
    data class Ready(
        val profile: UserProfileDto,
        /** 表单提交中。 */
        val saving: Boolean = false,
        /** 保存已完成。 */
        val saved: Boolean = false,
        /** 注销账户进行中。 */
        val deletingAccount: Boolean = false,
        /** 注销成功。 */
        val accountDeleted: Boolean = false,
        val error: String? = null,
    ) : ProfileUiState

    /** 失败，附错误消息。 */
    data class Error(val message: String) : ProfileUiState
}
