/*
 * Suspend callback that disconnects the activity's LiveKit connection when invoked.
 */
package com.quatatro.ptt

internal class DisconnectLiveKit(
    private val activity: MainActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.liveKit.disconnect()
    }
}
