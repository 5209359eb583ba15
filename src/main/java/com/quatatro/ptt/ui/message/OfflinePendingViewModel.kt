package com.quatatro.ptt.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.MessageRepository
import com.quatatro.ptt.data.dto.MessageDto

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * OfflinePendingViewModel — loads pending and sent offline messages and
 * exposes the derived [PendingCase].
 */
@HiltViewModel
class OfflinePendingViewModel @Inject constructor(
    private val repo: MessageRepository,
    private val groupRepo: GroupRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<PendingCase>(PendingCase.Loading)
    val state: StateFlow<PendingCase> = _state.asStateFlow()

    private var loadJob: Job? = null

    companion object {
        /** Fallback conversation id when no group is available. */
        const val DEFAULT_CONV_ID = ""
    }

    init {
        refresh()
    }

    /** Refresh. The first group is used as the default conv scope. */
    fun refresh(): Job = viewModelScope.launch {
        loadJob?.cancel()
        loadJob = coroutineContext[Job]
        // Loading is set before fetching so a reload never shows the previous result.
        _state.value = PendingCase.Loading
        try {
            val groups = groupRepo.listMyGroups()
            val convId = groups.firstOrNull()?.id ?: DEFAULT_CONV_ID
            // With no groups, neither repository is queried and the state becomes Empty.
            if (convId.isBlank()) {
                // No group scope: nothing to show.
                _state.value = PendingCase.Empty
                return@launch
            }
            val pending = repo.listPending(convId)
            val sent = repo.listSent(convId)
            _state.value = deriveState(pending, sent)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _state.value = PendingCase.Error("加载失败，请重试")
        }
    }

    /** Synchronous, deterministic state derivation. */
    private fun deriveState(
        pending: List<MessageDto>,
        sent: List<MessageDto>,
    ): PendingCase = when {
        // Pending messages take priority over anything in the sent list.
        pending.isNotEmpty() -> PendingCase.Pending(pending)
        sent.isEmpty() -> PendingCase.Empty
        sent.size == 1 && sent[0].status == "sent" -> PendingCase.Delivered(sent)
        // This needs two or more sent items, all with status "pending"; any other non-empty mix
        // ends as Delivered.
        sent.size >= 2 && sent.all { it.status == "pending" } -> PendingCase.MultiPending(sent)
        else -> PendingCase.Delivered(sent)
    }

    /** Load a specific conversation. */
    fun loadFor(conversationId: String): Job = viewModelScope.launch {
        // refresh and loadFor cancel any earlier load, so the latest request sets the state.
        loadJob?.cancel()
        loadJob = coroutineContext[Job]
        _state.value = PendingCase.Loading
        try {
            val pending = repo.listPending(conversationId)
            val sent = repo.listSent(conversationId)
            _state.value = deriveState(pending, sent)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _state.value = PendingCase.Error("加载失败，请重试")
        }
    }
}
