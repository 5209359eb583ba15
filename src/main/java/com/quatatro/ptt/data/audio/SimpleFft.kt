/*
 * Computes a Hann-windowed, in-place radix-2 FFT over the first n samples. It then reduces the
 * one-sided magnitude spectrum to a chosen number of bands, log-scaled to 0..1. magnitudeBuckets
 * allocates fresh real and imaginary arrays on each call and hands them to fft, which rewrites
 * them in place. The band edges grow quadratically, so low frequencies get narrow bands.
 */
package com.quatatro.ptt.data.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 轻量 FFT（Cooley–Tukey 复数 FFT），输出一组 log 幅度频谱。
 */
internal class SimpleFft(private val n: Int) {
    init {
        // n and n-1 share no bits only for powers of two, e.g. 8 (1000) and 7 (0111).
        require(n > 0 && (n and (n - 1)) == 0) { "n must be power of 2, got $n" }
    }

    /**
     * @param input 样本，长度至少为 [n]，只使用前 [n] 个
     * @param segments 输出 log 频谱段数
     * @return FloatArray(segments) 归一化到 0..1（已 log 压缩）
     */
    fun magnitudeBuckets(input: FloatArray, segments: Int): FloatArray {
        require(input.size >= n)
        val re = FloatArray(n)
        val im = FloatArray(n)
        // Hann window（降低频谱泄漏的 sidelobe）
        for (i in 0 until n) {
            val hann = 0.5 * (1 - cos(2 * PI * i / (n - 1)))
            re[i] = (input[i] * hann).toFloat()
        }
        fft(re, im)
        // 单边谱 0..n/2，幅度除以 n
        val half = n / 2
        val mag = FloatArray(half)
        for (i in 0 until half) {
            val v = sqrt((re[i] * re[i] + im[i] * im[i]).toDouble()).toFloat()
            // Only bins below n/2 are kept; each magnitude is divided by n.
            mag[i] = v / n
        }
        // 按平方比例分段，让低频占更多段
        val out = FloatArray(segments)
        for (s in 0 until segments) {
            // Quadratic edges, e.g. half 256 and 4 segments give 0, 16, 64, 144, 256, so the first
            // band spans 16 bins and the last 112.
            val idxStart = ((s.toDouble() / segments).pow(2.0) * half).toInt()
            val idxEnd = (((s + 1).toDouble() / segments).pow(2.0) * half).toInt()
                .coerceAtLeast(idxStart + 1).coerceAtMost(half)
            var sum = 0f
            var cnt = 0
            for (i in idxStart until idxEnd) {
                sum += mag[i]
                cnt++
            }
            val avg = if (cnt > 0) sum / cnt else 0f
            // dB 归一化：-80dB..0dB → 0..1
            val dbfs = (20f * ln(avg.coerceAtLeast(1e-6f)) / ln(10f))
            out[s] = ((dbfs + 80f) / 80f).coerceIn(0f, 1f)
        }
        return out
    }

    // 经典 Cooley–Tukey 原地蝶形，避免递归。
    private fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        // 位反转排列
        var j = 0
        // Advances j as a bit-reversed counter by propagating the carry from the top bit down,
        // then swaps each pair once since i < j.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The twiddle w starts at 1 and is rotated by e^(-2πi/len) each step instead of
            // calling cos and sin for every k.
            val ang = -2.0 * PI / len
            val wlenRe = cos(ang).toFloat()
            val wlenIm = sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var wRe = 1f; var wIm = 0f
                for (k in 0 until len / 2) {
                    val uRe = re[i + k]; val uIm = im[i + k]
                    val vRe = re[i + k + len / 2] * wRe - im[i + k + len / 2] * wIm
                    val vIm = re[i + k + len / 2] * wIm + im[i + k + len / 2] * wRe
                    re[i + k] = uRe + vRe; im[i + k] = uIm + vIm
                    // Butterfly: the upper slot gets u+v·w and the lower u−v·w, with len doubling
                    // each pass until it reaches n.
                    re[i + k + len / 2] = uRe - vRe; im[i + k + len / 2] = uIm - vIm
                    val nwRe = wRe * wlenRe - wIm * wlenIm
                    wIm = wRe * wlenIm + wIm * wlenRe
                    wRe = nwRe
                }
                i += len
            }
            len = len shl 1
        }
    }
}
