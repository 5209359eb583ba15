// Stand-in for io.livekit:livekit-android 2.23.5 (package io.livekit.android.audio): the audio
// processing interface the app implements and the handler type a Room exposes.
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

class AudioProcessorOptions(
    val capturePostProcessor: AudioProcessorInterface? = null,
    val renderPreProcessor: AudioProcessorInterface? = null,
)

/** Audio routing of a Room; the stand-in plays nothing, so its handler routes nothing. */
interface AudioHandler
