/*
 * Publishes press and release without suspending, only to collectors subscribed at that moment.
 * With no collector an emit is simply dropped. A slow collector loses the oldest of up to eight
 * buffered actions rather than blocking the sender.
 */
package com.quatatro.ptt.service

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Process-local transport of MediaSession actions. */
object PttMediaSessionActions {
    private val _actions = MutableSharedFlow<PttMediaSessionAction>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val actions: SharedFlow<PttMediaSessionAction> = _actions

    fun emitPress() {
        _actions.tryEmit(PttMediaSessionAction.Press)
    }

    fun emitRelease() {
        _actions.tryEmit(PttMediaSessionAction.Release)
    }
}
