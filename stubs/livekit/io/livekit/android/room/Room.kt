// Stand-in for io.livekit:livekit-android 2.23.5 (package io.livekit.android.room): Room, backed by
// an in-process hub instead of a LiveKit media server. connect(url, token) reads the identity (`sub`)
// and the room name (`video.room`) from the access token's payload (the signature is not checked) and
// joins the hub entry for that url and room name. Every Room in the entry sees the others as
// RemoteParticipants and gets their joins and leaves, data packets, microphone tracks and speaker
// changes as RoomEvents. No audio flows.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

class Room internal constructor() {
    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }
    val audioHandler: AudioHandler = object : AudioHandler {}
    val localParticipant = LocalParticipant(this)
    internal val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(Hub) { remotes.toMap() }
    internal var hubKey: String? = null
    var name: String? = null
        internal set

    /** Throws when the token cannot be read or has expired, or when this room is already connected. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        val (identity, roomName) = readToken(token)
        Hub.join(this, "$url#$roomName", identity)
        name = roomName
    }

    fun disconnect() = Hub.leave(this, DisconnectReason.CLIENT_INITIATED)

    /**
     * In the library, release frees the room for good and a new Room must be made afterwards. Here
     * it only disconnects, and the same Room can connect again.
     */
    fun release() = disconnect()

    /** Reports one selected, succeeded candidate pair; in-process delivery takes no time. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        val now = System.currentTimeMillis() * 1_000
        // Unlike the library's measured stats, these values are fixed, and a room that is not
        // connected gets an empty report.
        val stats = if (hubKey == null) emptyList() else listOf(
            RTCStats(now, "transport", "T01", mapOf("selectedCandidatePairId" to "CP01")),
            RTCStats(now, "candidate-pair", "CP01", mapOf("state" to "succeeded", "nominated" to true, "currentRoundTripTime" to 0.0)),
        )
        callback.onStatsDelivered(RTCStatsReport(now, stats.associateBy { it.id }))
    }

    internal fun post(event: RoomEvent) {
        bus.tryEmit(event)
    }

    private fun readToken(token: String): Pair<String, String> {
        val payload = runCatching {
            String(Base64.getUrlDecoder().decode(token.split('.').also { require(it.size == 3) }[1]), Charsets.UTF_8)
        }.getOrElse { throw Exception("could not connect: malformed access token", it) }
        val exp = Regex("\"exp\"\\s*:\\s*(\\d+)").find(payload)?.groupValues?.get(1)?.toLong()
        if (exp != null && exp * 1_000 < System.currentTimeMillis()) throw Exception("could not connect: access token expired")
        val video = Regex("\"video\"\\s*:\\s*\\{([^}]*)\\}").find(payload)?.groupValues?.get(1).orEmpty()
        val identity = jsonString(payload, "sub")
        val roomName = jsonString(video, "room")
        if (identity.isNullOrEmpty() || roomName.isNullOrEmpty()) {
            throw Exception("could not connect: access token lacks identity or room grant")
        }
        return identity to roomName
    }

    private fun jsonString(json: String, key: String): String? =
        Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)
            ?.replace(Regex("\\\\(u[0-9a-fA-F]{4}|.)")) { m ->
                val c = m.groupValues[1]
                when (c) {
                    "n" -> "\n"
                    "t" -> "\t"
                    "r" -> "\r"
                    "b" -> "\b"
                    "f" -> "\u000c"
                    else -> if (c.length == 5) c.substring(1).toInt(16).toChar().toString() else c
                }
            }
}

/** Rooms joined in this process, by url and room name. All state changes happen under its lock. */
internal object Hub {
    /**
     * Every speaking participant gets this same audio level, and a silent one gets 0. The library
     * reports measured levels.
     */
    private const val SPEAKING_LEVEL = 0.5f
    private val rooms = HashMap<String, MutableList<Room>>()

    fun join(room: Room, key: String, identity: String) = synchronized(this) {
        check(room.hubKey == null) { "Room.connect attempted while room is not disconnected" }
        // As on the server, a second join with the same identity removes the first.
        rooms[key].orEmpty().filter { it.localParticipant.identity?.value == identity }
            .forEach { leave(it, DisconnectReason.DUPLICATE_IDENTITY) }
        val peers = rooms.getOrPut(key) { mutableListOf() }
        val local = room.localParticipant
        local.identity = Participant.Identity(identity)
        local.sid = Participant.Sid("PA_" + UUID.randomUUID().toString().take(12))
        // Connection quality is always EXCELLENT here, for the local participant and for every
        // mirrored one. In the library it follows the quality the server measures.
        local.connectionQuality = ConnectionQuality.EXCELLENT
        room.hubKey = key
        room.post(RoomEvent.Connected(room))
        room.post(RoomEvent.ConnectionQualityChanged(room, local, ConnectionQuality.EXCELLENT))
        for (peer in peers) {
            mirror(room, peer.localParticipant, joined = false)
            mirror(peer, local, joined = true)
        }
        peers += room
        if (local.isSpeaking || peers.any { it.localParticipant.isSpeaking }) speakersChanged(key)
    }

    fun leave(room: Room, reason: DisconnectReason) = synchronized(this) {
        val key = room.hubKey ?: return@synchronized
        room.hubKey = null
        val peers = rooms.getValue(key).apply { remove(room) }
        if (peers.isEmpty()) rooms.remove(key)
        val local = room.localParticipant
        for (peer in peers) {
            val remote = peer.remotes.remove(local.identity) ?: continue
            remote.publications.forEach { pub -> pub.track?.let { peer.post(RoomEvent.TrackUnsubscribed(peer, it, pub, remote)) } }
            peer.post(RoomEvent.ParticipantDisconnected(peer, remote))
        }
        if (local.isSpeaking) speakersChanged(key)
        room.remotes.clear()
        local.publications.clear()
        local.isSpeaking = false
        local.audioLevel = 0f
        room.post(RoomEvent.Disconnected(room, null, reason))
    }

    fun setMicrophone(room: Room, enabled: Boolean) = synchronized(this) {
        val local = room.localParticipant
        var pub = local.getTrackPublication(Track.Source.MICROPHONE)
        if (pub == null) {
            if (!enabled) return@synchronized
            pub = TrackPublication(LocalAudioTrack(), Track.Source.MICROPHONE).also { local.publications += it }
        }
        pub.muted = !enabled
        setSpeaking(local, enabled)
        val key = room.hubKey ?: return@synchronized
        for (peer in rooms.getValue(key)) {
            if (peer === room) continue
            val remote = peer.remotes[local.identity] ?: continue
            val remotePub = remote.getTrackPublication(Track.Source.MICROPHONE)
            if (remotePub == null) subscribeMicrophone(peer, remote, muted = !enabled, published = true)
            else remotePub.muted = !enabled
            setSpeaking(remote, enabled)
        }
        speakersChanged(key)
    }

    fun publishData(room: Room, data: ByteArray, topic: String?, identities: List<Participant.Identity>?): Result<Unit> =
        synchronized(this) {
            val key = room.hubKey ?: return Result.failure(IllegalStateException("not connected to a room"))
            for (peer in rooms.getValue(key)) {
                if (peer === room || (identities != null && peer.localParticipant.identity !in identities)) continue
                peer.post(RoomEvent.DataReceived(peer, data.copyOf(), peer.remotes[room.localParticipant.identity], topic))
            }
            Result.success(Unit)
        }

    /** Adds [source] to [room] as a remote participant, announcing it when it [joined] after [room]. */
    private fun mirror(room: Room, source: LocalParticipant, joined: Boolean) {
        val remote = RemoteParticipant(source.sid, source.identity)
        remote.connectionQuality = ConnectionQuality.EXCELLENT
        setSpeaking(remote, source.isSpeaking)
        room.remotes[source.identity!!] = remote
        if (joined) room.post(RoomEvent.ParticipantConnected(room, remote))
        source.getTrackPublication(Track.Source.MICROPHONE)?.let {
            subscribeMicrophone(room, remote, it.muted, published = joined)
        }
    }

    private fun subscribeMicrophone(room: Room, remote: RemoteParticipant, muted: Boolean, published: Boolean) {
        val track = RemoteAudioTrack()
        val pub = TrackPublication(track, Track.Source.MICROPHONE).also { it.muted = muted }
        remote.publications += pub
        if (published) room.post(RoomEvent.TrackPublished(room, pub, remote))
        room.post(RoomEvent.TrackSubscribed(room, track, pub, remote))
    }

    private fun setSpeaking(participant: Participant, speaking: Boolean) {
        participant.isSpeaking = speaking
        participant.audioLevel = if (speaking) SPEAKING_LEVEL else 0f
    }

    /** Sends each room of [key] its current speakers (its own local participant included), loudest first. */
    private fun speakersChanged(key: String) {
        for (room in rooms[key].orEmpty()) {
            val speakers = (listOf(room.localParticipant) + room.remotes.values).filter { it.isSpeaking }
            room.post(RoomEvent.ActiveSpeakersChanged(room, speakers.sortedByDescending { it.audioLevel }))
        }
    }
}
