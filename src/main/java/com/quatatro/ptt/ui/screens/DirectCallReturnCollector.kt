package com.quatatro.ptt.ui.screens

import android.util.Log
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.vm.DirectCallReturnNotice
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * A direct-call exit first publishes the return notice, then plays the completion
 * tone, and clears the notice after a fixed delay if it has not been replaced.
 */
internal class DirectCallReturnCollector(
    private val scope: RoomScreenScope,
) : FlowCollector<DirectCallReturnNotice> {

    /**
     * Publishes the notice before the tone starts so the text shows while the tone plays.
     */
    override suspend fun emit(notice: DirectCallReturnNotice) {
        scope.transient.directCallReturnNotice = notice.message
        Log.d(
            "RoomScreen",
            "event=direct_call.return.tone_started " +
                "callSuffix=${notice.callId.takeLast(8)} reason=${notice.reason}",
        )
        scope.playTone(PttEvent.DIRECT_CALL_ROOM_RELEASE, 3, "direct_call_return_ready")
        delay(1200L)
        // Clears only if no newer notice replaced it during the 1200 ms wait. Matching is by text,
        // so an identical later notice is cleared early.
        if (scope.transient.directCallReturnNotice == notice.message) {
            scope.transient.directCallReturnNotice = null
        }
    }
}
