package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.State
import com.quatatro.ptt.vm.PttUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A press starts talking only from Listening with mic permission and no blocking
 * update; a release stops talking only while Speaking.
 */
internal class HardwarePttKeyCollector(
    private val pttState: State<PttUiState>,
    private val latestHasMicPermission: State<Boolean>,
    private val latestRequiredUpdateBlocking: State<Boolean>,
    private val latestOnPress: State<() -> Unit>,
    private val latestOnRelease: State<() -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(pressed: Boolean) {
        // Reads each State at emit time, so the newest callbacks and flags apply. A press while
        // Speaking or a release while Listening is ignored.
        when {
            pressed &&
                latestHasMicPermission.value &&
                !latestRequiredUpdateBlocking.value &&
                pttState.value is PttUiState.Listening -> {
                latestOnPress.value.invoke()
            }

            // A release skips the permission and update checks, so a started talk can always be
            // stopped.
            !pressed && pttState.value is PttUiState.Speaking -> {
                latestOnRelease.value.invoke()
            }
        }
    }
}
