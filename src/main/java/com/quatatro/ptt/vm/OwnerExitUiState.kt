package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.GroupMemberDto

/**
 * 群主退出 / 解散 / 转让群主的 UI 状态。
 */
data class OwnerExitUiState(
    /** 当前用户 user_id */
    val currentUserId: String? = null,
    val currentRole: String = "member",
    /** 是否 owner */
    val isOwner: Boolean = false,
    /** 群成员列表 */
    val members: List<GroupMemberDto> = emptyList(),
    /** 转让候选 */
    val transferCandidates: List<GroupMemberDto> = emptyList(),
    /** 解散 / 退出 / 转让 loading */
    val loading: Boolean = false,
    /** 最近一次退出动作的 owner_exit_mode */
    val lastOwnerExitMode: String? = null,
    /** 最近一次应急降级 TTL */
    val lastEmergencyTtl: Int? = null,
    /** 错误消息 */
    val error: String? = null,
) {
    /** owner 且成员不超过 1 人（仅自己）→ 可直接解散 */
    val canDissolveDirectly: Boolean get() = isOwner && members.size <= 1

    /** owner 且成员多于 1 人 → 退出前须先转让群主 */
    val requiresTransferBeforeExit: Boolean get() = isOwner && members.size > 1
}
