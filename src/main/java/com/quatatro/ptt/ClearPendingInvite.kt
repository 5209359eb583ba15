/*
 * Suspend callback that, when invoked with a coroutine scope, clears the activity's pending-invite
 * store and passes along the expected invite.
 */
package com.quatatro.ptt

import com.quatatro.ptt.navigation.PendingInvite
import kotlinx.coroutines.CoroutineScope

internal class ClearPendingInvite(
    private val activity: MainActivity,
    private val expected: PendingInvite?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.pendingInviteStore.clear(expected)
    }
}
