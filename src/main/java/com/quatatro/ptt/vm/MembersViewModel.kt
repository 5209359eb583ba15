/*
 * Keeps the member list of one group at a time and overlays live presence on it. load fetches the
 * group detail, registers a presence watch and publishes Success with presence applied. A
 * collector started in init re-stamps the current Success list on each presence broadcast for
 * activeGroupId. The role, removal, transfer and remark actions call the repository and then
 * refetch the detail; if either call fails they keep the earlier members and attach a notice.
 * activeGroupId is shared by load, the collector and onCleared.
 */
package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.PresenceRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.dto.GroupMemberDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class MembersViewModel @Inject constructor(
    private val repo: GroupRepository,
    private val tokenStore: TokenStore,
    private val presence: PresenceRepository
) : ViewModel() {

    private val _state = MutableStateFlow<MembersUiState>(MembersUiState.Loading)
    val state: StateFlow<MembersUiState> = _state.asStateFlow()

    private val _currentUserId = MutableStateFlow<String?>(null)
    val currentUserId: StateFlow<String?> = _currentUserId.asStateFlow()

    private var activeGroupId: String? = null
    private var presenceJob: Job? = null

    init {
        viewModelScope.launch {
            // runCatching leaves the id null if reading the token flow throws, instead of failing
            // the coroutine.
            _currentUserId.value = runCatching { tokenStore.userIdFlow.first() }.getOrNull()
        }
        // Re-stamp on every presence broadcast.
        presenceJob = viewModelScope.launch {
            presence.presence.collect { map ->
                val gid = activeGroupId ?: return@collect
                val slice = map[gid]
                val cur = _state.value
                // Only a Success list is rewritten; while the state is Loading or Error the
                // broadcast is skipped, and load reads the presence snapshot itself.
                if (cur is MembersUiState.Success) {
                    _state.value = cur.copy(members = applyRealtimePresence(cur.members, slice))
                }
            }
        }
    }

    fun load(groupId: String) = viewModelScope.launch {
        // Reloading the same group keeps its watch, while switching unwatches the old group first,
        // so this model holds at most one watch.
        if (activeGroupId != groupId) {
            activeGroupId?.let { presence.unwatchGroup(it) }
            activeGroupId = groupId
        }
        _state.value = MembersUiState.Loading
        // A failed connection is ignored so the REST detail still loads.
        runCatching { presence.ensureConnected() }
        try {
            val d = repo.getDetail(groupId)
            presence.seedFromGroups(listOf(d.group))
            presence.watchGroup(groupId)
            // Broadcasts that came in while the state was Loading were skipped by the collector,
            // so the current presence value for this group is read directly here.
            _state.value = MembersUiState.Success(
                applyRealtimePresence(d.members, presence.presence.value[groupId]),
                d.group
            )
        } catch (e: Exception) {
            _state.value = MembersUiState.Error("成员加载失败，请重试")
        }
    }

    fun changeRole(groupId: String, userId: String, role: String) = viewModelScope.launch {
        // Taken before the request so the list can be restored if the request or the refetch
        // throws.
        val curr = (_state.value as? MembersUiState.Success)?.members ?: emptyList()
        try {
            repo.changeMemberRole(groupId, userId, role)
            val d = repo.getDetail(groupId)
            // Members come straight from REST here and keep their REST presence until the next
            // broadcast re-stamps them.
            _state.value = MembersUiState.Success(d.members, d.group)
        } catch (e: Exception) {
            _state.value = MembersUiState.Success(curr, directCallNotice = oldServerNotice("成员操作", e))
        }
    }

    fun removeMember(groupId: String, userId: String, onSuccess: () -> Unit = {}) = viewModelScope.launch {
        val curr = (_state.value as? MembersUiState.Success)?.members ?: emptyList()
        try {
            repo.removeMember(groupId, userId)
            val d = repo.getDetail(groupId)
            _state.value = MembersUiState.Success(d.members, d.group)
            // Called only after the refreshed list is published, never on failure.
            onSuccess()
        } catch (e: Exception) {
            _state.value = MembersUiState.Success(curr, directCallNotice = oldServerNotice("成员操作", e))
        }
    }

    fun transferOwner(groupId: String, userId: String) = viewModelScope.launch {
        val curr = (_state.value as? MembersUiState.Success)?.members ?: emptyList()
        try {
            repo.transferOwner(groupId, userId)
            val d = repo.getDetail(groupId)
            // Only this action sets a notice on success.
            _state.value = MembersUiState.Success(d.members, d.group, directCallNotice = "已转让频道主")
        } catch (e: Exception) {
            _state.value = MembersUiState.Success(curr, directCallNotice = oldServerNotice("成员操作", e))
        }
    }

    fun updateRemark(groupId: String, userId: String, remark: String?) = viewModelScope.launch {
        val curr = (_state.value as? MembersUiState.Success)?.members ?: emptyList()
        try {
            repo.updateMemberRemark(groupId, userId, remark)
            val d = repo.getDetail(groupId)
            _state.value = MembersUiState.Success(d.members, d.group)
        } catch (e: Exception) {
            _state.value = MembersUiState.Success(curr, directCallNotice = oldServerNotice("成员操作", e))
        }
    }

    private fun oldServerNotice(action: String, error: Exception): String {
        // The exception message is matched as plain text: a message containing "404" or "403"
        // gives the server-version notice, and any other message gives the action name followed by
        // the generic failure text.
        val msg = error.message.orEmpty()
        return if (msg.contains("404") || msg.contains("403")) "成员操作暂不可用，服务器版本未同步" else "${action}失败，请稍后再试"
    }

    /**
     * Returns [members] with their realtime [GroupPresence] overlaid. A null presence slice leaves
     * members untouched (fall back to REST presence_status).
     *
     * Also returns members unchanged when [GroupPresence.onlineUserIds] is null, so a missing set
     * does not mark every member offline.
     */
    private fun applyRealtimePresence(members: List<GroupMemberDto>, realtime: GroupPresence?): List<GroupMemberDto> {
        if (realtime == null) return members
        val onlineSet = realtime.onlineUserIds ?: return members
        // With onlineSet {u1} and members u1 and u2, u1 becomes "online" and u2 "offline",
        // replacing whatever presence REST returned.
        return members.map { m ->
            val online = m.userId in onlineSet
            m.copy(presence = if (online) "online" else "offline")
        }
    }

    /**
     * Drops the active group's watch so the repository stops tracking it once the screen is gone.
     */
    override fun onCleared() { activeGroupId?.let { presence.unwatchGroup(it) }; presenceJob?.cancel(); super.onCleared() }
}
