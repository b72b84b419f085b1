/*
 * Suppresses steady background noise in one stream of float samples, one sample per call, with a
 * fixed delay of 1024 samples. process fills a 1024-sample input ring. Every 512 samples,
 * transform Hann-windows the latest 1024 samples, runs fft forward, scales each bin by a gain
 * taken from a running per-bin noise estimate, runs fft back and overlap-adds the frame into a
 * 2048-slot output ring. process then reads, normalizes and clears one slot of that ring. Each
 * instance holds the state of one stream, and reset starts it over.
 */
package ru.prirorio.voice.denoise

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class StreamingNoiseReducer {
    val latencyFrames = 1024
    private val size = 1024
    private val input = FloatArray(size)
    private val output = DoubleArray(size * 2)
    private val weights = DoubleArray(size * 2)
    private val window = DoubleArray(size) { index -> 0.5 - 0.5 * cos(2.0 * PI * index / size) }
    private val real = DoubleArray(size)
    private val imaginary = DoubleArray(size)
    private val noise = DoubleArray(size / 2 + 1)
    private var samples = 0L
    private var learned = false

    fun process(value: Float, strength: Float): Float {
        val writeIndex = samples++
        input[(writeIndex % size).toInt()] = value
        // This fires once 512 new samples have arrived. On the 512th call writeIndex is 511, so
        // start is -512 and the first half of the frame is zero.
        if (samples % (size / 2L) == 0L) transform(writeIndex - size + 1, strength)

        val slot = (writeIndex % output.size).toInt()
        // Dividing by the summed squared window restores the level after overlap-add; slots that
        // no frame has reached yet return 0.
        val result = if (weights[slot] > 1e-12) (output[slot] / weights[slot]).toFloat() else 0f
        // Clearing the slot lets it take fresh frames when the ring wraps 2048 samples later.
        output[slot] = 0.0
        weights[slot] = 0.0
        return result
    }

    fun reset() {
        input.fill(0f)
        output.fill(0.0)
        weights.fill(0.0)
        noise.fill(0.0)
        samples = 0
        learned = false
    }

    private fun transform(start: Long, strength: Float) {
        for (index in 0 until size) {
            val sample = start + index
            real[index] = if (sample < 0) 0.0 else input[(sample % size).toInt()] * window[index]
            imaginary[index] = 0.0
        }

        if (strength > 0f) {
            fft(false)
            for (bin in noise.indices) {
                val magnitude = hypot(real[bin], imaginary[bin])
                if (!learned) {
                    noise[bin] = magnitude
                }
                // The estimate follows drops quickly and rises slowly, so short loud bins barely
                // raise it.
                val adaptation = if (magnitude < noise[bin]) 0.15 else 0.002
                noise[bin] += adaptation * (magnitude - noise[bin])
                // With strength 1 and magnitude equal to the noise estimate, this gives 0.38,
                // clamped to 0.78, the deepest cut; noise at a fifth of the magnitude gives 0.876.
                val gain = (1.0 - strength * 0.62 * noise[bin] / magnitude.coerceAtLeast(1e-12))
                    .coerceIn(0.78, 1.0)
                real[bin] *= gain
                imaginary[bin] *= gain
                // Mirrored bins get the same gain so the spectrum stays conjugate-symmetric and
                // the inverse comes out real; bins 0 and 512 have no mirror.
                if (bin != 0 && bin != size / 2) {
                    real[size - bin] *= gain
                    imaginary[size - bin] *= gain
                }
            }
            learned = true
            fft(true)
        } else {
            // At zero strength the frame passes through unchanged, and the noise estimate is
            // learned again on the next active frame.
            learned = false
        }

        for (index in 0 until size) {
            // Adding size delays every sample by 1024, which is the latency that callers drop.
            val slot = ((start + index + size) % output.size).toInt()
            output[slot] += real[index] * window[index]
            weights[slot] += window[index] * window[index]
        }
    }

    private fun fft(inverse: Boolean) {
        var reversed = 0
        // Builds the bit-reversal permutation from an incremented reversed counter, so size must
        // be a power of two.
        for (index in 1 until size) {
            var bit = size shr 1
            while (reversed and bit != 0) {
                reversed = reversed xor bit
                bit = bit shr 1
            }
            reversed = reversed xor bit
            if (index < reversed) {
                real[index] = real[reversed].also { real[reversed] = real[index] }
                imaginary[index] = imaginary[reversed].also { imaginary[reversed] = imaginary[index] }
            }
        }

        var length = 2
        while (length <= size) {
            val angle = 2.0 * PI / length * if (inverse) 1.0 else -1.0
            val stepReal = cos(angle)
            val stepImaginary = sin(angle)
            for (offset in 0 until size step length) {
                var currentReal = 1.0
                var currentImaginary = 0.0
                for (index in 0 until length / 2) {
                    val even = offset + index
                    val odd = even + length / 2
                    val oddValueReal = real[odd] * currentReal - imaginary[odd] * currentImaginary
                    val oddValueImaginary = real[odd] * currentImaginary + imaginary[odd] * currentReal
                    real[odd] = real[even] - oddValueReal
                    imaginary[odd] = imaginary[even] - oddValueImaginary
                    real[even] += oddValueReal
                    imaginary[even] += oddValueImaginary
                    val nextReal = currentReal * stepReal - currentImaginary * stepImaginary
                    currentImaginary = currentReal * stepImaginary + currentImaginary * stepReal
                    currentReal = nextReal
                }
            }
            length *= 2
        }

        if (inverse) {
            for (index in real.indices) {
                real[index] /= size
                imaginary[index] /= size
            }
        }
    }
}
