package com.quatatro.ptt.vm

import kotlinx.coroutines.sync.withLock

internal suspend fun unmuteOk(viewModel: PttViewModel): Boolean {
    // The mutex orders this unmute against the fail-safe mute.
    viewModel.pttMutex.withLock {
        viewModel.liveKit.unmuteMic()
    }
    // Always true. A failure in unmuteMic surfaces as an exception, not as false.
    return true
}
