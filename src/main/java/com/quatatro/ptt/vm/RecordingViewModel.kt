package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quatatro.ptt.data.RecordingRepository
import com.quatatro.ptt.data.dto.RecordingDto

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * UI-layer ViewModel for the Recording History screen.
 *
 * Exposes [recordings] and [loading] flows.
 * Delegates network calls to [RecordingRepository].
 */
@HiltViewModel
class RecordingViewModel @Inject constructor(
    private val recordingRepository: RecordingRepository,
) : ViewModel() {

    private val _recordings = MutableStateFlow<List<RecordingDto>>(emptyList())
    val recordings: StateFlow<List<RecordingDto>> = _recordings.asStateFlow()

    /**
     * Set true when a fetch starts and false when it ends, whether or not it succeeded.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private var loadJob: Job? = null

    /**
     * Each call launches its own fetch and cancels the previous one, so the last call decides
     * the list.
     */
    fun loadRecordings(groupId: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            // runCatching absorbs the failure, so loading is still reset below.
            val result = runCatching { recordingRepository.fetchRecordings(groupId) }
            ensureActive()
            result
                .onSuccess { _recordings.value = it }
                // On failure the list is cleared, so no earlier group's recordings stay shown.
                .onFailure { _recordings.value = emptyList() }
            _loading.value = false
        }
    }

    /** Fetches the playback URL for the given [recordingId]. */
    suspend fun fetchPlaybackUrl(recordingId: String): String =
        recordingRepository.fetchPlaybackUrl(recordingId).url
}
