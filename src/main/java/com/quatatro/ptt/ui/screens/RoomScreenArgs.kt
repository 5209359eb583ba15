/*
 * Gathers a room screen's inputs in one value: the group id and flags, navigation and action
 * callbacks, an optional shared key state, the runtime session controller and five view models.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.MutableState
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import com.quatatro.ptt.vm.AppUpdateViewModel
import com.quatatro.ptt.vm.DirectCallViewModel
import com.quatatro.ptt.vm.GroupListViewModel
import com.quatatro.ptt.vm.OwnerExitViewModel
import com.quatatro.ptt.vm.PttViewModel

/**
 * Data-class equality covers every property, so instances holding distinct callback objects differ
 * even for one groupId; copy keeps the same pttKeyState holder rather than a new one.
 */
data class RoomScreenArgs(
    val groupId: String,
    val accountDisplay: String?,
    val suppressInitialReadyTone: Boolean,
    val initialDirectCallTargetUserId: String?,
    val onBack: () -> Unit,
    val onMembersClick: () -> Unit,
    val onSwitchChannel: (String) -> Unit,
    val onManageChannel: (String) -> Unit,
    val onJoinRequestsClick: (String) -> Unit,
    val onOpenDiagnostics: () -> Unit,
    val onLogout: () -> Unit,
    val pttKeyState: MutableState<Boolean>?,
    val runtimeSession: PttRuntimeSessionController,
    val pttVm: PttViewModel,
    val directCallVm: DirectCallViewModel,
    val groupListVm: GroupListViewModel,
    val appUpdateVm: AppUpdateViewModel,
    val ownerExitVm: OwnerExitViewModel
)
