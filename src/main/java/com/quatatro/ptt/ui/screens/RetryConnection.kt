package com.quatatro.ptt.ui.screens

import kotlinx.coroutines.delay

// Linear backoff; re-enters the room for at most 3 retries.
internal suspend fun retryConnection(scope: RoomScreenScope) {
    // Waits 200, 400, 600 ms before retries 1 to 3. Later calls still wait, then do nothing.
    delay((scope.retryCount + 1) * 200L)
    scope.retryCount += 1
    if (scope.retryCount <= 3) {
        scope.pttVm.onEnter(scope.groupId)
    }
}
