package com.quatatro.ptt.data.audio

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * VU + frequency-spectrum analyser for one live audio stream.
 *
 * Self-contained: accumulates incoming PCM into a frame, FFTs it, and exposes:
 *  - [spectrum]: magnitude buckets from the latest FFT frame.
 *  - [level]:    the smoothed loudness envelope.
 *  - [vuLevel]:  the separate VU needle level.
 *
 * [isEnabled] gates the hot path: it returns false until a caller asks for
 * data via [setActive], so the FFT costs nothing while inactive.
 */
class SpectrumAnalyser(val kind: String) : AudioProcessorInterface {

    @Volatile
    private var active = false

    // Ring-accumulate up to FFT_SIZE samples before each FFT.
    private val buffer = FloatArray(FFT_SIZE)
    private var filled = 0

    private val fft = SimpleFft(FFT_SIZE)

    private val _spectrum = MutableStateFlow(FloatArray(SEGMENTS))
    val spectrum: StateFlow<FloatArray> = _spectrum.asStateFlow()

    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    private val vuEnvelope = PcmVuEnvelope()
    private val _vuLevel = MutableStateFlow(0f)
    val vuLevel: StateFlow<Float> = _vuLevel.asStateFlow()

    private var sampleRate = 48_000
    private var channelCount = 1

    override fun isEnabled(): Boolean = active

    override fun getName(): String = "PttSpectrumAnalyser-$kind"

    override fun initializeAudioProcessing(sampleRate: Int, channelCount: Int) {
        this.sampleRate = sampleRate
        this.channelCount = channelCount
        filled = 0
    }

    override fun resetAudioProcessing(sampleRate: Int) {
        filled = 0
        this.sampleRate = sampleRate
    }

    @Synchronized
    override fun processAudio(sampleRate: Int, channelCount: Int, audioBuffer: ByteBuffer) {
        // active can change on another thread after isEnabled() was read, so check it again before
        // touching the buffer.
        if (!active) return

        // Normalise interleaved signed-16 LE PCM to [-1, 1] float, accumulate, FFT.
        val start = audioBuffer.position()
        val limit = audioBuffer.limit()
        audioBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Samples from all channels are counted and fed into the FFT interleaved. An odd trailing
        // byte is dropped.
        val totalShorts = audioBuffer.remaining() / 2
        if (totalShorts <= 0) return

        var sum = 0f
        var sumSq = 0f
        for (i in 0 until totalShorts) {
            // Reading the short moves the buffer position, which is put back at the end. Dividing
            // by 32768 maps -32768..32767 onto [-1, 0.99997].
            val sample = audioBuffer.short / 32768f
            sum += sample
            sumSq += sample * sample
            buffer[filled++] = sample
            // An FFT can fire partway through a chunk. For example, 480 samples yield one FFT at
            // sample 256 and carry 224 samples into the next call.
            if (filled >= FFT_SIZE) {
                val fresh = fft.magnitudeBuckets(buffer, SEGMENTS)
                _spectrum.value = fresh
                filled = 0
            }
        }

        // Smoothed RMS level (mean removed). The VU needle is fed through its own envelope.
        val mean = sum / totalShorts
        // Variance is E[x²] minus the squared mean. The max(0) below absorbs small negative values
        // from float rounding.
        val variance = (sumSq / totalShorts) - (mean * mean)
        val rms = sqrt(max(0f, variance)).coerceIn(0f, 1f)
        // One-pole smoothing per chunk: an old level of 0.2 and an rms of 0.6 give 0.13 + 0.21 =
        // 0.34.
        _level.value = ((_level.value * 0.65f) + (rms * 0.35f)).coerceIn(0f, 1f)
        // 480 samples at 48 kHz give 10 ms. Clamping the rate to at least 1 avoids dividing by
        // zero.
        val chunkDurationMs =
            (totalShorts.toFloat() / channelCount.coerceAtLeast(1) / sampleRate.coerceAtLeast(1)) * 1_000f
        _vuLevel.value = vuEnvelope.update(rms = rms, frameMs = chunkDurationMs)

        // Leave the buffer position/limit untouched for downstream consumers.
        audioBuffer.position(start)
        audioBuffer.limit(limit)
    }

    /** Enable/disable processing. Disabling clears the published data. */
    @Synchronized
    fun setActive(enabled: Boolean) {
        // Repeated calls with the same value do nothing, so the published data is not cleared
        // twice.
        if (active == enabled) return
        active = enabled
        if (!enabled) {
            filled = 0
            _spectrum.value = FloatArray(SEGMENTS)
            _level.value = 0f
            _vuLevel.value = 0f
            vuEnvelope.reset()
        }
    }

    /** Final cleanup when the owning track goes away. */
    @Synchronized
    fun dispose() {
        active = false
        filled = 0
        _spectrum.value = FloatArray(SEGMENTS)
        _level.value = 0f
        _vuLevel.value = 0f
        vuEnvelope.reset()
    }

    companion object {
        const val FFT_SIZE = 256
        const val SEGMENTS = 32
    }
}
