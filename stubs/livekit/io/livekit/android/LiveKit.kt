// Stand-in for io.livekit:livekit-android 2.23.5 (package io.livekit.android): the entry point and
// the option classes the app passes. The Room it creates joins an in-process hub instead of a media
// server (see room/Room.kt).
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import livekit.org.webrtc.EglBase

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room()
}

class RoomOptions

class ConnectOptions

/** No audio flows through the stand-in, so the processors given here are kept but never fed. */
class AudioOptions(val audioProcessorOptions: AudioProcessorOptions? = null)

class LiveKitOverrides(val audioOptions: AudioOptions? = null, val eglBase: EglBase? = null)
