// Stand-in for io.livekit:livekit-android 2.23.5 (package io.livekit.android.events): the room
// events the app collects, emitted by the in-process hub in room/Room.kt.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

suspend inline fun <T> EventListenable<T>.collect(crossinline action: suspend (value: T) -> Unit): Nothing =
    events.collect { action(it) }

/**
 * The library's DisconnectReason has more values, such as SERVER_SHUTDOWN and ROOM_DELETED. Only
 * these three exist here.
 */
enum class DisconnectReason { UNKNOWN_REASON, CLIENT_INITIATED, DUPLICATE_IDENTITY }

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?, val reason: DisconnectReason) : RoomEvent(room)
    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class TrackPublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackSubscribed(
        room: Room,
        val track: Track,
        val publication: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)
    class TrackUnsubscribed(
        room: Room,
        val track: Track,
        val publications: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)
    class DataReceived(
        room: Room,
        val data: ByteArray,
        val participant: RemoteParticipant?,
        val topic: String?,
    ) : RoomEvent(room)
    class ConnectionQualityChanged(
        room: Room,
        val participant: Participant,
        val quality: ConnectionQuality,
    ) : RoomEvent(room)
}
