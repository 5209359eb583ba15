package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.dto.GroupMemberDto

fun ResolveMemberActionPermissions(
    currentUserId: String?,
    currentUserRole: String?,
    directCallPolicy: String?,
    target: GroupMemberDto,
): MemberActionPermissions {
    val isSelf = target.userId == currentUserId
    val isOwner = target.role == "owner"
    val online = target.presence == "online"
    val isCurrentOwner = currentUserRole == "owner"
    val isAdmin = isCurrentOwner || currentUserRole == "admin"
    // A null or unknown policy falls back to admins only; nobody can call themselves or an offline
    // member.
    val canDirectCall = !isSelf && online && when (directCallPolicy) {
        "disabled" -> false
        "all_members" -> true
        else -> isAdmin
    }
    val canSetMuteBan = isAdmin && !isSelf && !isOwner
    val canSetNoSpeak = isCurrentOwner && !isSelf && !isOwner
    // Admins remove only plain members; the owner removes anyone else, and an owner is never
    // removable.
    val canRemove = !isSelf && !isOwner &&
        (isCurrentOwner || (currentUserRole == "admin" && target.role == "member"))
    val canTransfer = isCurrentOwner && !isSelf && !isOwner
    val hasManagementActions = canSetMuteBan || canSetNoSpeak || canRemove || canTransfer
    return MemberActionPermissions(
        canOpen = canDirectCall || hasManagementActions,
        canDirectCall = canDirectCall,
        canRemark = canSetMuteBan,
        canChangeRole = canSetNoSpeak,
        canRemove = canRemove,
        canTransferOwner = canTransfer,
        rowHint = when {
            // Management outranks calling; the remaining labels only explain why calling is
            // unavailable.
            hasManagementActions -> "点击管理成员"
            canDirectCall -> "点击发起单呼"
            isSelf -> "当前账号"
            !online -> "对方不在线"
            directCallPolicy == "disabled" -> "本频道已关闭单呼"
            !isAdmin -> "频道主尚未开启成员单呼"
            else -> null
        },
    )
}
