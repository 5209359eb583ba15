/*
 * Draws one member row of a lazy list, chosen by index. It looks up the member, works out what the
 * current user may do with them, and passes the name, role, presence status and colour, and click
 * handling to MembersPageRow. A tap stores the member in selectedMember only when the permissions
 * allow opening.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.ui.identity.IdentityDisplay
import com.quatatro.ptt.vm.MembersUiState

class MemberRowItem(
    private val items: List<GroupMemberDto>,
    private val currentUserRole: String?,
    private val state: MembersUiState,
    private val currentUserIdState: State<String>,
    private val selectedMember: MutableState<GroupMemberDto?>
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val dto = items[index]
        val myUserId = currentUserIdState.value
        // The cast throws if state is not Success, so this row may only be drawn while the members
        // screen holds a Success state.
        val permissions = ResolveMemberActionPermissions(
            myUserId,
            currentUserRole,
            (state as MembersUiState.Success).group?.directCallPolicy,
            dto
        )
        MembersPageRow(
            nameText = dto.displayName,
            isOwner = dto.role == "owner",
            isAdmin = dto.role == "admin",
            roleText = IdentityDisplay.roleLabel(dto.role),
            statusText = when {
                // Speaking outranks presence, and the current user is always shown online whatever
                // their presence value says.
                dto.currentSpeaker -> "正在讲话"
                dto.userId == myUserId -> "在线"
                dto.presence == "online" -> "在线"
                else -> "离线"
            },
            statusColor = when {
                dto.currentSpeaker -> Color(0xFFFF9D24)
                dto.userId == myUserId -> Color(0xFF25D366)
                dto.presence == "online" -> Color(0xFF25D366)
                else -> Color(0xFFAAA197)
            },
            canOpen = permissions.canOpen,
            rowHint = permissions.rowHint,
            onClick = { if (permissions.canOpen) selectedMember.value = dto },
            notePreview = dto.remark
        )
    }
}
