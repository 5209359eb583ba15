/*
 * Suspend callable that ends the owner's room session and returns to the previous screen; the
 * passed coroutine scope is ignored.
 */
package com.quatatro.ptt.ui.screens

import kotlinx.coroutines.CoroutineScope

internal class OwnerLeaveHandler(
    private val scope: RoomScreenScope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Leave the group, disconnect, then navigate back.
        scope.runtimeSession.leaveGroup(scope.groupId, "channel_lifecycle")
        // Called only after leaveGroup returns, so leaving precedes both the disconnect and
        // navigation.
        scope.pttVm.onLeave(true)
        scope.args.onBack()
    }
}
