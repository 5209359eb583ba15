/*
 * Backs a diagnostics screen by loading a backend version label and running a record-then-replay
 * microphone check, publishing both through one StateFlow of DiagnosticsUiState. Recording moves
 * the check from Recording to Ready or Failed, and playback moves it from Ready to Playing and
 * back. The private sample array and recordingJob are shared by the start, play and delete calls,
 * and the engine is closed in onCleared.
 */
package com.quatatro.ptt.ui.diagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class DiagnosticsViewModel @Inject constructor(
    private val api: ApiService
) : ViewModel() {
    /**
     * Default engine, which the secondary constructor overwrites after the primary constructor has
     * run.
     */
    private var microphoneEngine: MicrophoneDiagnosticEngine =
        AndroidMicrophoneDiagnosticEngine()
    private val _state = MutableStateFlow(DiagnosticsUiState())
    val state: StateFlow<DiagnosticsUiState> = _state.asStateFlow()
    /**
     * Holds the latest non-empty recording, and playback callbacks compare against it by identity.
     */
    private var sample: ShortArray? = null
    private var recordingJob: Job? = null

    constructor(
        api: ApiService,
        microphoneEngine: MicrophoneDiagnosticEngine
    ) : this(api) {
        this.microphoneEngine = microphoneEngine
    }

    fun loadBackendVersion() {
        viewModelScope.launch {
            val result = runCatching { api.backendVersion() }
            result.onSuccess { version ->
                _state.update {
                    // The commit is cut to its first 12 characters, so a 40-character hash shows
                    // only its 12-character prefix.
                    it.copy(versionText = "${version.candidateId} · ${version.commit.take(12)}")
                }
            }
            if (result.isFailure) {
                _state.update { it.copy(versionText = "暂时无法读取，可稍后重试") }
            }
        }
    }

    fun startMicrophoneCheck() {
        // Refuses to start a new recording while another recording or a playback is still in
        // progress.
        if (_state.value.microphoneCheck is MicrophoneCheckState.Recording ||
            _state.value.microphoneCheck is MicrophoneCheckState.Playing
        ) {
            return
        }

        recordingJob = viewModelScope.launch {
            // Drops the old sample first so it cannot be replayed during the new recording.
            sample = null
            _state.update {
                it.copy(
                    microphoneCheck = MicrophoneCheckState.Recording,
                    canReplay = false
                )
            }

            runCatching { microphoneEngine.recordShortSample() }
                .onSuccess { recorded ->
                    if (!isActive) return@onSuccess
                    // An empty recording counts as a failure, not as a Ready state with zero
                    // samples.
                    if (recorded.isEmpty()) {
                        _state.update {
                            it.copy(
                                microphoneCheck =
                                    MicrophoneCheckState.Failed("未检测到可回放的麦克风样本"),
                                canReplay = false
                            )
                        }
                        return@onSuccess
                    }
                    sample = recorded
                    _state.update {
                        it.copy(
                            microphoneCheck = MicrophoneCheckState.Ready(recorded.size),
                            canReplay = true
                        )
                    }
                }
                .onFailure {
                    // runCatching also catches the cancellation, so a cancelled job returns here
                    // without reporting a failure.
                    if (!isActive) return@onFailure
                    _state.update {
                        it.copy(
                            microphoneCheck =
                                MicrophoneCheckState.Failed("麦克风检测失败，可检查权限后重试"),
                            canReplay = false
                        )
                    }
                }
        }
    }

    fun playMicrophoneSample() {
        // Playback needs a recorded sample, and the local copy pins that exact array for the
        // identity checks below.
        val recorded = sample ?: return
        if (_state.value.microphoneCheck is MicrophoneCheckState.Playing) return
        viewModelScope.launch {
            _state.update {
                it.copy(microphoneCheck = MicrophoneCheckState.Playing)
            }
            runCatching { microphoneEngine.play(recorded) }
                .onSuccess {
                    // If the sample was deleted or replaced during playback, this stale result
                    // must not overwrite the newer state.
                    if (sample !== recorded) return@onSuccess
                    _state.update {
                        it.copy(
                            microphoneCheck = MicrophoneCheckState.Ready(recorded.size),
                            canReplay = true
                        )
                    }
                }
                .onFailure {
                    if (sample !== recorded) return@onFailure
                    _state.update {
                        it.copy(
                            microphoneCheck =
                                MicrophoneCheckState.Failed("回放失败，可检查音频输出后重试"),
                            canReplay = true
                        )
                    }
                }
        }
    }

    fun deleteMicrophoneSample() {
        // Cancels any in-flight recording so its result is ignored, while a playback already
        // running is not cancelled here.
        recordingJob?.cancel()
        sample = null
        _state.update {
            it.copy(
                microphoneCheck = MicrophoneCheckState.Idle,
                canReplay = false
            )
        }
    }

    override fun onCleared() {
        sample = null
        // Releases the engine's resources after the last use of this ViewModel.
        microphoneEngine.close()
        super.onCleared()
    }
}
