/*
 * Runs a channel owner's exit actions for one group (leave, give up ownership, transfer it,
 * dissolve the channel, send an emergency broadcast) and publishes their outcome through a single
 * StateFlow of OwnerExitUiState. Each action launches a coroutine in viewModelScope, calls
 * GroupRepository, and then writes either its result or a readable error message into that state.
 * load fills in the current user, role and transfer candidates, and directOwnerExit reads the
 * state's requiresTransferBeforeExit flag. lastOwnerExitMode acts as a one-shot signal that stays
 * set until consumeLastOwnerExitMode clears it.
 */
package com.quatatro.ptt.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.location.EmergencyLocationSnapshot
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

@HiltViewModel
class OwnerExitViewModel @Inject constructor(
    private val repo: GroupRepository,
    private val tokenStore: TokenStore,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * This is the only writer of the UI state; the public state exposes it read-only.
     */
    private val _state = MutableStateFlow(OwnerExitUiState())
    val state: StateFlow<OwnerExitUiState> = _state.asStateFlow()

    fun load(groupId: String): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            val currentUserId = tokenStore.userIdFlow.first()
            val members = repo.listMembers(groupId)
            val currentMember = members.firstOrNull { it.userId == currentUserId }
            // If the current user is not in the member list, the role falls back to "member" and
            // isOwner ends up false.
            val currentRole = currentMember?.role ?: "member"
            // Replaces the whole state rather than copying, so ttl, lastOwnerExitMode and
            // error from earlier calls are dropped.
            _state.value = OwnerExitUiState(
                currentUserId = currentUserId,
                currentRole = currentRole,
                isOwner = currentMember?.role == "owner",
                members = members,
                transferCandidates = members.filterNot { it.userId == currentUserId },
            )
        } catch (error: Throwable) {
            // On failure, the rest of the earlier state is kept and only loading and error change.
            _state.value = _state.value.copy(loading = false, error = userMessage(error, "频道信息加载失败"))
        }
    }

    fun ownerExit(groupId: String, transferToUserId: String?): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            val result = repo.ownerExit(groupId, transferToUserId)
            // The server's mode string is stored as-is so the screen can react to how the exit was
            // resolved.
            _state.value = _state.value.copy(loading = false, lastOwnerExitMode = result.mode, error = null)
        } catch (error: Throwable) {
            _state.value = _state.value.copy(loading = false, error = userMessage(error, "退出频道主身份失败"))
        }
    }

    /**
     * Unlike the other actions, this one never sets loading.
     */
    fun transferOwner(groupId: String, transferToUserId: String): Job = viewModelScope.launch {
        try {
            repo.transferOwner(groupId, transferToUserId)
        } catch (error: Throwable) {
            _state.value = _state.value.copy(error = userMessage(error, "转让频道主失败"))
        }
        // The group is reloaded whether or not the transfer succeeded, so the roles and candidates
        // match the server again.
        load(groupId)
    }

    fun directOwnerExit(groupId: String): Job = viewModelScope.launch {
        // The check uses whatever the last load left in the state.
        if (_state.value.requiresTransferBeforeExit) {
            _state.value = _state.value.copy(loading = false, error = "请先转让频道主")
            return@launch
        }
        // This starts a separate coroutine and does not wait for it, so the returned Job can
        // finish before the exit does.
        ownerExit(groupId, transferToUserId = null)
    }

    fun leaveChannel(groupId: String): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            repo.leave(groupId)
            // The cached last room id is overwritten once the server accepts the leave, so the old
            // channel is no longer remembered as the last room.
            TokenCache.setLastRoomId(appContext, "")
            // "left" and "dissolved" share this field with the modes returned by ownerExit.
            _state.value = _state.value.copy(loading = false, lastOwnerExitMode = "left", error = null)
        } catch (error: Throwable) {
            _state.value = _state.value.copy(loading = false, error = userMessage(error, "退出频道失败"))
        }
    }

    fun dissolveChannel(groupId: String): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            repo.dissolve(groupId)
            TokenCache.setLastRoomId(appContext, "")
            _state.value = _state.value.copy(loading = false, lastOwnerExitMode = "dissolved", error = null)
        } catch (error: Throwable) {
            _state.value = _state.value.copy(loading = false, error = userMessage(error, "解散频道失败"))
        }
    }

    /**
     * The UI calls this after it has handled an exit, so the same exit is not handled twice.
     */
    fun consumeLastOwnerExitMode() {
        _state.value = _state.value.copy(lastOwnerExitMode = null)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun emergency(groupId: String, location: EmergencyLocationSnapshot? = null): Job = viewModelScope.launch {
        try {
            val data = repo.emergency(groupId, location)
            // On success, error is cleared along with storing the broadcast's ttl.
            _state.value = _state.value.copy(lastEmergencyTtl = data.ttl, error = null)
        } catch (error: Throwable) {
            _state.value = _state.value.copy(error = userMessage(error, "紧急广播失败"))
        }
    }

    /**
     * The server's message is used only for an HttpException whose body parses as JSON with a
     * non-blank "message". For example, {"message":""} or a body that is not JSON both give the
     * fallback, and so does any non-HTTP error.
     */
    private fun userMessage(error: Throwable, fallback: String): String {
        val http = error as? HttpException ?: return fallback
        val raw = http.response()?.errorBody()?.string() ?: return fallback
        return try {
            JSONObject(raw).optString("message").takeIf { it.isNotBlank() } ?: fallback
        } catch (_: Throwable) {
            fallback
        }
    }
}
