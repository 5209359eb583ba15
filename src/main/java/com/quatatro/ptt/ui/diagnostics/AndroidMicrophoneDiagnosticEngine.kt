/*
 * Records up to three seconds of 16 kHz mono 16-bit audio from the microphone and plays a
 * recording back through a static AudioTrack, both on the IO dispatcher. The track field is the
 * only state shared between calls: play releases any earlier track through close before building
 * its own, and close can also be called from outside to release the current one.
 */
package com.quatatro.ptt.ui.diagnostics

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records a short mono 16-bit sample from the microphone and plays it back on the current media
 * output. Nothing leaves the device.
 */
class AndroidMicrophoneDiagnosticEngine : MicrophoneDiagnosticEngine {
    private var track: AudioTrack? = null

    @SuppressLint("MissingPermission") // the screen asks for RECORD_AUDIO before starting a check
    override suspend fun recordShortSample(): ShortArray = withContext(Dispatchers.IO) {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING)
        // The buffer is at least SAMPLE_RATE / 5 * 2 = 6,400 bytes, which is 0.2 s of 16-bit mono
        // audio, even when the platform minimum is smaller.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING,
            maxOf(minBuffer, SAMPLE_RATE / 5 * 2),
        )
        // A recorder that failed to initialise is released before the error is thrown, so the
        // microphone is not left held.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            error("microphone unavailable")
        }
        val sample = ShortArray(SAMPLE_RATE * RECORD_SECONDS)
        var read = 0
        try {
            recorder.startRecording()
            while (read < sample.size) {
                val n = recorder.read(sample, read, sample.size - read)
                // A zero or negative result ends recording early, and the copy below then keeps
                // only the samples actually read.
                if (n <= 0) break
                read += n
            }
        } finally {
            recorder.release()
        }
        sample.copyOf(read)
    }

    override suspend fun play(sample: ShortArray) = withContext(Dispatchers.IO) {
        close()
        val played = AudioTrack.Builder()
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(ENCODING)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            )
            .setBufferSizeInBytes(sample.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        track = played
        played.write(sample, 0, sample.size)
        played.play()
        // Blocks for the sample's playing time, for a full recording 48,000 × 1000 / 16,000 =
        // 3,000 ms, and then releases the track.
        Thread.sleep(sample.size * 1000L / SAMPLE_RATE)
        close()
    }

    override fun close() {
        track?.release()
        track = null
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val RECORD_SECONDS = 3
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
