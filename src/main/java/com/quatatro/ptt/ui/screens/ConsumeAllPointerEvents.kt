package com.quatatro.ptt.ui.screens

// Swallows every pointer event so nothing underneath receives touches.
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.consumeAllPointerEvents() {
    // This never returns; it ends only when the coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
