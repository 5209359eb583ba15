/*
 * Holds Compose state for member dialogs. Each property is backed by mutableStateOf, so assigning
 * it recomposes any composable that reads it.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quatatro.ptt.data.dto.GroupMemberDto

internal class MembersDialogState {
    var remarkTargetUserId by mutableStateOf<String?>(null)
    var remarkText by mutableStateOf("")
    /**
     * Null means no member is selected.
     */
    var selectedMember by mutableStateOf<GroupMemberDto?>(null)
    /**
     * Null means no removal is waiting.
     */
    var pendingRemoveMember by mutableStateOf<GroupMemberDto?>(null)
}
