package com.quatatro.ptt.data.livekit

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * PTT専用の LiveKit マネージャ。
 */
class PttLiveKitManager {
    inner class SpeakerCollector(private val scope: CoroutineScope) : FlowCollector<String?> {

        override suspend fun emit(value: String?) {
            if (value != null) {
                // Cancels any pending clear so an earlier silence cannot wipe this newer speaker.
                speakerClearJob?.cancel()
                _currentRemoteSpeaker.value = value
            } else {
                // Only one delayed clear is pending at a time, and each null restarts the 200 ms
                // window.
                speakerClearJob?.cancel()
                // 話者表示は 200ms 遅らせてクリアする
                speakerClearJob = scope.launch {
                    delay(200)
                    _currentRemoteSpeaker.value = null
                }
            }
        }
    }

    private suspend fun awaitDisconnected(disconnected: CompletableDeferred<Unit>) {
        disconnected.await()
    }

    private suspend fun collectDisconnected(room: Room, disconnected: CompletableDeferred<Unit>) {
        // Collection errors are swallowed, so the deferred may never complete.
        runCatching {
            room.events.events.collect { event ->
                if (event is RoomEvent.Disconnected && !disconnected.isCompleted) {
                    disconnected.complete(Unit)
                }
            }
        }
    }

    private suspend fun notifyIfRoomEmpty() {
        // After 30 s, a null room also counts as empty.
        delay(30_000)
        val remoteParticipants = room?.remoteParticipants?.values.orEmpty()
        if (remoteParticipants.isEmpty()) {
            onRoomEmpty?.invoke()
        }
    }

    private fun checkDefaultNetworkAvailable(): Boolean = isDefaultNetworkAvailable()

    private fun onSustainedDefaultNetworkLoss() {
        handleSustainedDefaultNetworkLoss()
    }

    private suspend fun isReconnectingRoomHealthy(attempt: Int, target: RoomProbeTarget): Boolean {
        // A stale target reports healthy without probing.
        if (!isCurrentRoomProbeTarget(target)) return true
        return probeConnectedRoomHealth(target, "room_event_reconnecting_attempt_$attempt")
    }
}
