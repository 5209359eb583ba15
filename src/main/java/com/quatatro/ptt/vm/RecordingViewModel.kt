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

    /**
     * Each call launches its own fetch; calls are not merged, so the last successful one decides
     * the list.
     */
    fun loadRecordings(groupId: String) {
        viewModelScope.launch {
            _loading.value = true
            // runCatching absorbs the failure, so loading is still reset below.
            runCatching { recordingRepository.fetchRecordings(groupId) }
                .onSuccess { _recordings.value = it }
                // Errors are silently ignored — recordings list keeps its last value.
            _loading.value = false
        }
    }

    /** Fetches the playback URL for the given [recordingId]. */
    suspend fun fetchPlaybackUrl(recordingId: String): String =
        recordingRepository.fetchPlaybackUrl(recordingId).url
}
