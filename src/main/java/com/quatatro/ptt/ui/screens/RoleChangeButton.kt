/*
 * Composable lambda object that draws a bold text button. A click asks the view model to change
 * the pending member's role in the group to nextRole, then sets the shared pending-role-change
 * state to null.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.vm.MembersViewModel

private class RoleChangeButton(
    private val vm: MembersViewModel,
    private val groupId: String,
    private val pending: GroupMemberDto,
    private val nextRole: String,
    private val pendingRoleChange: MutableState<GroupMemberDto?>,
    private val actionText: String
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        TextButton(onClick = {
            vm.changeRole(groupId, pending.userId, nextRole)
            pendingRoleChange.value = null
        }) {
            Text(actionText, color = Color(0xFFFFC464), fontWeight = FontWeight.Bold)
        }
    }
}
