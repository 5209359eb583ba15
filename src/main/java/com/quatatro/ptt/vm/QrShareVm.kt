package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quatatro.ptt.data.GroupRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class QrShareVm @Inject constructor(
    private val repo: GroupRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<QrShareState>(QrShareState.Loading)
    val state: StateFlow<QrShareState> = _state.asStateFlow()

    /**
     * Load the 6-digit channel invite for [groupId].
     *
     * 1. First call listGroupInvites; look for an existing 6-digit channel.
     * 2. If none found, call createGroupInvite to create one.
     */
    fun load(groupId: String): Job =
        viewModelScope.launch {
            // Reset on every call so a retry after Error shows progress again.
            _state.value = QrShareState.Loading
            try {
                // Try to find an existing 6-digit channel first
                val existing = repo.listGroupInvites(groupId)
                    .firstOrNull { it.code.isSixDigitChannelCode() }
                // Reusing an existing six-digit code keeps repeated loads from creating a new
                // invite each time.
                if (existing != null) {
                    _state.value = QrShareState.Ready(existing)
                    return@launch
                }

                // Create a new one
                val created = repo.createGroupInvite(groupId)
                _state.value = QrShareState.Ready(created)
            } catch (e: Exception) {
                // Failures from either the list or create call end here with a fixed message.
                _state.value = QrShareState.Error("邀请加载失败，请重试")
            }
        }
}
