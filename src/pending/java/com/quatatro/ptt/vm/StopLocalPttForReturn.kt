package com.quatatro.ptt.vm

/**
 * Passes the same Active snapshot on to stopLocalPttForTerminalReturn unchanged.
 */
private suspend fun DirectCallViewModel.stopLocalPttForReturn(
    active: DirectCallUiState.Active,
) {
    stopLocalPttForTerminalReturn(active)
}
