package com.quatatro.ptt.vm

import kotlinx.coroutines.delay

internal suspend fun clearFailedStateAfterDelay(viewModel: PttViewModel) {
    // After 1.5 s the state returns to Listening, but only if it is still Failed. Any newer state
    // is left alone.
    delay(1500)
    if (viewModel._state.value is PttUiState.Failed) {
        viewModel._state.value = PttUiState.Listening
    }
}
