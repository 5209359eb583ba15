/*
 * Holds a profile screen's state in one StateFlow and changes it through repository calls launched
 * in viewModelScope. load resets to Loading and ends in Ready or Error. save and deleteAccount
 * keep the state Ready and replace it when the call ends. Each method returns its Job so callers
 * can await or cancel it.
 */
package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.UserProfileRepository
import com.quatatro.ptt.data.dto.UserProfileDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val repo: UserProfileRepository,
) : ViewModel() {

    /**
     * Starts as Loading until load finishes; state exposes this flow read-only.
     */
    private val _state = MutableStateFlow<ProfileUiState>(ProfileUiState.Loading)
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun load(): Job = viewModelScope.launch {
        _state.value = ProfileUiState.Loading
        // runCatching catches any Throwable from the repository, and a missing message falls back
        // to a fixed text.
        runCatching { repo.getProfile() }
            .onSuccess { _state.value = ProfileUiState.Ready(profile = it) }
            .onFailure { _state.value = ProfileUiState.Error(it.message ?: "资料加载失败") }
    }

    /// 保存：先转为保存中，成功后标记为已保存；失败时保留原资料并给出错误信息。
    fun save(nickname: String, identityNote: String): Job = viewModelScope.launch {
        // Saved before the update so a failure can show the earlier profile; null when the state
        // was Loading or Error, which gives an empty stub.
        val current = (_state.value as? ProfileUiState.Ready)?.profile
        _state.value = ProfileUiState.Ready(current ?: dataStub(), true, false)
        runCatching { repo.updateProfile(nickname, identityNote) }
            .onSuccess { _state.value = ProfileUiState.Ready(profile = it, saved = true) }
            .onFailure {
                _state.value = ProfileUiState.Ready(
                    profile = current ?: dataStub(),
                    error = it.message ?: "资料保存失败",
                )
            }
    }

    fun deleteAccount(): Job = viewModelScope.launch {
        // From Loading or Error this returns at once and the Job completes without a repository
        // call.
        val current = _state.value as? ProfileUiState.Ready ?: return@launch
        // Stops a second delete while one is running or after it has succeeded.
        if (current.deletingAccount || current.accountDeleted) return@launch
        _state.value = current.copy(deletingAccount = true, error = null)
        runCatching { repo.deleteAccount() }
            .onSuccess {
                // Copies the snapshot taken before the call, so any state set in between is
                // overwritten.
                _state.value = current.copy(
                    deletingAccount = false,
                    accountDeleted = true,
                    error = null,
                )
            }
            .onFailure {
                _state.value = current.copy(
                    deletingAccount = false,
                    accountDeleted = false,
                    error = "删除账号失败，请稍后重试",
                )
            }
    }

    // 尚无资料时使用的空资料占位
    private fun dataStub() = UserProfileDto("", "")
}
