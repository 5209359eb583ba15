// Stand-in for io.livekit:livekit-android 2.23.5 (package io.livekit.android.room.participant):
// participants of a Room in the in-process hub (room/Room.kt). A participant whose microphone is
// enabled counts as speaking, since no audio is carried to measure.
package io.livekit.android.room.participant

import io.livekit.android.room.Hub
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant internal constructor(sid: Sid, identity: Identity?) {
    @JvmInline value class Identity(val value: String)
    @JvmInline value class Sid(val value: String)

    @Volatile var sid: Sid = sid
        internal set
    @Volatile var identity: Identity? = identity
        internal set
    @Volatile var isSpeaking: Boolean = false
        internal set
    @Volatile var audioLevel: Float = 0f
        internal set
    @Volatile var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set

    internal val publications = mutableListOf<TrackPublication>()

    /** Every publication here is a microphone, so all of them are audio. */
    val audioTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = synchronized(Hub) { publications.map { it to it.track } }

    val isMicrophoneEnabled: Boolean
        get() = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(Hub) { publications.firstOrNull { it.source == source } }
}

class RemoteParticipant internal constructor(sid: Sid, identity: Identity?) : Participant(sid, identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(Sid(""), null) {
    var audioTrackCaptureDefaults = LocalAudioTrackOptions()
    var audioTrackPublishDefaults = AudioTrackPublishDefaults()

    /** Publishes the microphone on first enable; later calls mute or unmute it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        Hub.setMicrophone(room, enabled)
        return true
    }

    /** Delivers [data] to the other participants of the room (or only to [identities]). */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        identities: List<Identity>? = null,
    ): Result<Unit> = Hub.publishData(room, data, topic, identities)
}

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = 48_000,
    val dtx: Boolean = true,
    val red: Boolean = true,
    val preconnect: Boolean = false,
)
