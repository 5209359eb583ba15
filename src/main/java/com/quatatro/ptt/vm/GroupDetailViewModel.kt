/*
 * Backs a channel detail screen: load fetches the detail through the repository into state, and
 * updateChannelSettings only works on top of a loaded Success value. Leave and dissolve call the
 * repository and report through separate flows rather than through state. Failures from load
 * (non-gone), settings save, leave and dissolve all land in leaveError. The screen resets the
 * one-shot flows settingsSaved, leaveError and lifecycleCompleted through the consume functions.
 * The current user id is read once at construction.
 */
package com.quatatro.ptt.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.dto.GroupDetailData
import com.quatatro.ptt.data.dto.GroupDto
import dagger.hilt.android.lifecycle.HiltViewModel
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
class GroupDetailViewModel @Inject constructor(
    application: Application,
    private val repo: GroupRepository,
    private val tokenStore: TokenStore,
) : AndroidViewModel(application) {

    /**
     * Starts as Loading, so the screen shows progress before load is first called.
     */
    private val _state = MutableStateFlow<GroupDetailUiState>(GroupDetailUiState.Loading)
    val state: StateFlow<GroupDetailUiState> = _state.asStateFlow()

    /**
     * 当前用户 id。初始 null，tokenStore 读取完成后填充；读取失败时保持 null。
     */
    private val _currentUserId = MutableStateFlow<String?>(null)
    val currentUserId: StateFlow<String?> = _currentUserId.asStateFlow()

    /**
     * 频道设置更新成功后的一次性提示，Screen 消费后调用 [consumeSettingsSaved]。
     */
    private val _settingsSaved = MutableStateFlow<String?>(null)
    val settingsSaved: StateFlow<String?> = _settingsSaved.asStateFlow()

    init {
        viewModelScope.launch {
            // runCatching turns any failure while reading the first user id into null, so a
            // missing or broken token store leaves currentUserId at null instead of crashing the
            // scope.
            _currentUserId.value = runCatching { tokenStore.userIdFlow.first() }.getOrNull()
        }
    }

    fun consumeSettingsSaved() {
        _settingsSaved.value = null
    }

    /**
     * Resets to Loading on every call, so a reload hides stale detail. In the gone case state is
     * left at Loading, and leaveError plus lifecycleCompleted drive the screen instead.
     */
    fun load(groupId: String) = viewModelScope.launch {
        _state.value = GroupDetailUiState.Loading
        try {
            val data = repo.getDetail(groupId)
            _state.value = GroupDetailUiState.Success(data)
        } catch (e: HttpException) {
            if (isGoneHttpError(e)) {
                _leaveError.value = "频道不存在或当前账号已退出频道"
                clearLastRoomAndMarkCompleted()
            } else {
                _state.value = GroupDetailUiState.Error("加载失败，请重试")
            }
        } catch (e: Exception) {
            _state.value = GroupDetailUiState.Error("加载失败，请重试")
        }
    }

    fun updateChannelSettings(
        groupId: String,
        name: String,
        isPublic: Boolean,
        transmitProtectionSeconds: Int?,
        emergencyEnabled: Boolean,
        emergencyMaxSeconds: Int,
        emergencyPolicyChanged: Boolean,
        joinPolicy: String,
        joinPolicyChanged: Boolean,
        directCallPolicy: String,
        directCallPolicyChanged: Boolean,
    ) = viewModelScope.launch {
        // Without a loaded Success there is nothing to merge the result into, so the call returns
        // before any request is made.
        val current = _state.value as? GroupDetailUiState.Success ?: return@launch
        try {
            val updated = repo.updateChannelSettings(
                groupId,
                name,
                isPublic,
                transmitProtectionSeconds,
                emergencyEnabled,
                emergencyMaxSeconds,
                emergencyPolicyChanged,
                joinPolicy,
                joinPolicyChanged,
                directCallPolicy,
                directCallPolicyChanged,
            )
            // Builds on the snapshot taken before the request. copy receives the returned value as
            // its first argument, so the other loaded fields carry over unchanged.
            _state.value = GroupDetailUiState.Success(current.data.copy(updated))
            _settingsSaved.value = "频道设置已保存"
        } catch (e: Exception) {
            // The error goes to leaveError instead of state, so the loaded detail stays on screen
            // after a failed save.
            _leaveError.value = "频道设置保存失败，请重试"
        }
    }

    /**
     * 失败提示字段，load / 设置保存 / leave / dissolve 共用。
     */
    private val _leaveError = MutableStateFlow<String?>(null)
    val leaveError: StateFlow<String?> = _leaveError.asStateFlow()

    /** leave / dissolve 成功或频道已失效后置 true。 */
    private val _lifecycleCompleted = MutableStateFlow(false)
    val lifecycleCompleted: StateFlow<Boolean> = _lifecycleCompleted.asStateFlow()

    /**
     * 消费 leaveError，清空为 null。
     */
    fun consumeLeaveError() { _leaveError.value = null }

    /** 消费 lifecycleCompleted，重置为 false。 */
    fun consumeLifecycleCompleted() { _lifecycleCompleted.value = false }

    /**
     * 退出频道；成功后清 lastRoomId 并标记完成，失败时优先使用后端返回的 message。
     */
    fun leaveGroup(groupId: String) = viewModelScope.launch {
        try {
            repo.leave(groupId)
            clearLastRoomAndMarkCompleted()
        } catch (e: HttpException) {
            // The backend message is preferred. If the body is absent, blank or not JSON,
            // parseEnvelopeMessage returns null and the fixed fallback text is shown.
            val body = e.response()?.errorBody()?.string()
            val message = parseEnvelopeMessage(body) ?: "退出频道失败，请重试"
            Log.w("GroupDetailViewModel", "leaveGroup($groupId) failed: HTTP ${e.code()} → $message")
            _leaveError.value = message
        } catch (e: Exception) {
            val message = "退出频道失败，请重试"
            Log.w("GroupDetailViewModel", "leaveGroup($groupId) failed: ${e.message}")
            _leaveError.value = message
        }
    }

    /**
     * 解散频道；成功后清 lastRoomId 并标记完成，失败时写入 leaveError。
     */
    fun dissolveGroup(groupId: String) = viewModelScope.launch {
        try {
            repo.dissolve(groupId)
            clearLastRoomAndMarkCompleted()
        } catch (e: HttpException) {
            val body = e.response()?.errorBody()?.string()
            val message = parseEnvelopeMessage(body) ?: "解散频道失败，请重试"
            Log.w("GroupDetailViewModel", "[ChannelLifecycle] dissolveGroup($groupId) failed: HTTP ${e.code()} → $message")
            _leaveError.value = message
        } catch (e: Exception) {
            val message = "解散频道失败，请重试"
            Log.w("GroupDetailViewModel", "[ChannelLifecycle] dissolveGroup($groupId) failed: ${e.message}")
            _leaveError.value = message
        }
    }

    /**
     * 清空 TokenCache 中的 lastRoomId，并标记 lifecycleCompleted。
     */
    private fun clearLastRoomAndMarkCompleted() {
        // The cache is cleared before the flag flips, so anything reacting to lifecycleCompleted
        // already sees the cleared last room id.
        TokenCache.setLastRoomId(getApplication(), "")
        _lifecycleCompleted.value = true
    }

    /** 判定频道已失效：HTTP 404，或后端 message 表示频道不存在/已非成员。 */
    private fun isGoneHttpError(e: HttpException): Boolean {
        // A 404 returns true without reading the body. For other codes only substrings of the
        // backend message decide. For example, a 403 whose message contains 不是群成员 counts as gone,
        // while a 500 with an unparsable body gives an empty string and false.
        if (e.code() == 404) return true
        val body = e.response()?.errorBody()?.string()
        val message = parseEnvelopeMessage(body).orEmpty()
        return message.contains("不存在") || message.contains("不是群成员") || message.contains("不在频道")
    }

    /**
     * 解析后端失败响应的 `message` 字段。
     * 解析失败/message 缺失返回 null,调用方退化到默认文案。
     */
    private fun parseEnvelopeMessage(body: String?): String? {
        // Returns null for a null or blank body. A JSON object without a message field also gives
        // null, because optString yields an empty string that takeIf rejects. Non-JSON text throws
        // inside JSONObject and is caught, which also gives null.
        if (body.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(body)
            obj.optString("message").takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
