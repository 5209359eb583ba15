// Stand-in for io.livekit:livekit-android 2.23.5 (package io.livekit.android.room.track): tracks and
// publications. No media flows; a microphone publication only says whether it is muted.
package io.livekit.android.room.track

abstract class Track {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

abstract class AudioTrack : Track()

class LocalAudioTrack : AudioTrack()

class RemoteAudioTrack : AudioTrack() {
    @Volatile private var volume = 1.0

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

open class TrackPublication(track: Track?, val source: Track.Source) {
    @Volatile var track: Track? = track
        internal set
    @Volatile var muted: Boolean = false
        internal set
}

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

enum class DataPublishReliability { RELIABLE, LOSSY }
