/*
 * Builds looping pad wavetables of SIZE samples for each note, timbre and sample rate, keeping the
 * 32 most recently used in memory. On a cache miss, get calls create, which sums Gaussian-smeared
 * harmonics into a magnitude spectrum, gives the bins seeded random phases, mirrors them and runs
 * inverseFft in place. The result is scaled to a peak of 1, so the transform needs no 1/SIZE
 * scaling of its own.
 */
package ru.prirorio.voice.pad

import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

internal object PadTables {
    /**
     * A power of two, as the radix-2 transform needs; for the same reason index and MASK wraps any
     * non-negative index into the table.
     */
    const val SIZE = 131_072
    const val MASK = SIZE - 1

    private data class Key(
        val note: Int,
        val timbre: PadTimbre,
        val rate: Int,
    )

    private const val CACHE_LIMIT = 32
    /**
     * Passing true puts the map in access order, so removeEldestEntry drops the least recently
     * used table once a 33rd key arrives.
     */
    private val cache = object : LinkedHashMap<Key, FloatArray>(CACHE_LIMIT, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, FloatArray>?): Boolean =
            size > CACHE_LIMIT
    }

    /**
     * Locked because even a read reorders an access-ordered map. Every caller of a key receives
     * the same array instance, so writing to it affects them all.
     */
    @Synchronized
    fun get(note: Int, timbre: PadTimbre, rate: Int): FloatArray {
        val key = Key(note, timbre, rate)
        return cache[key] ?: create(key).also { cache[key] = it }
    }

    // Spreads every harmonic into a Gaussian band of spectrum bins, gives each bin a
    // seeded random phase and turns the spectrum into a normalised looping wave.
    private fun create(key: Key): FloatArray {
        val halfSpectrum = SIZE / 2
        val magnitude = DoubleArray(halfSpectrum)
        val frequency = 440.0 * 2.0.pow((key.note - 69) / 12.0)
        // Hertz per spectrum bin: at rate 48000 it is about 0.366, so 440 Hz lands near bin
        // 1201.5.
        val bandwidth = key.rate.toDouble() / SIZE
        val levelDb = when (key.timbre) {
            PadTimbre.WARM -> 16.0
            PadTimbre.AIR -> 34.0
            PadTimbre.STRINGS -> 13.0
            PadTimbre.DARK -> 9.0
            PadTimbre.VELVET -> 24.0
            PadTimbre.MIST -> 42.0
        }
        // Keeps harmonics below 0.45 × rate, at most 96: note 69 at 48000 gives floor(21600 / 440)
        // = 49. A result of zero or less skips the loop.
        val harmonicCount = min(96, floor(key.rate * 0.45 / frequency).toInt())

        fun gaussian(value: Double): Double = exp(-value * value)

        for (harmonic in 1..harmonicCount) {
            val harmonicFrequency = frequency * harmonic
            val centre = harmonicFrequency / bandwidth
            // Band width scales with the harmonic's frequency: for WARM at 440 Hz, 440 ×
            // (2^(16/1200) − 1) ≈ 4.09 Hz, about 11.2 bins at rate 48000. No band is narrower than
            // 0.8 bins.
            val standardDeviation = max(0.8, harmonicFrequency * (2.0.pow(levelDb / 1_200.0) - 1.0) / bandwidth)
            val amplitude = when (key.timbre) {
                PadTimbre.WARM -> exp(-harmonicFrequency / 2_400.0) / harmonic.toDouble().pow(1.45)
                PadTimbre.AIR -> (
                    0.28 + 1.3 * gaussian((harmonicFrequency - 1_350.0) / 500.0) +
                        0.7 * gaussian((harmonicFrequency - 3_000.0) / 900.0)
                    ) * exp(-harmonicFrequency / 6_500.0) / harmonic.toDouble().pow(0.7)
                PadTimbre.STRINGS -> exp(-harmonicFrequency / 4_300.0) / harmonic.toDouble().pow(0.85)
                PadTimbre.DARK -> exp(-harmonicFrequency / 1_100.0) / harmonic.toDouble().pow(2.1)
                PadTimbre.VELVET -> exp(-harmonicFrequency / 1_550.0) / harmonic.toDouble().pow(1.75)
                PadTimbre.MIST -> exp(-harmonicFrequency / 1_750.0) / harmonic.toDouble().pow(1.75)
            }
            // Bins past four standard deviations are skipped. Bin 0 stays zero, so the wave has no
            // constant offset, and the upper clamp stays inside the half spectrum.
            val start = max(1, floor(centre - 4.0 * standardDeviation).toInt())
            val end = min(magnitude.lastIndex, kotlin.math.ceil(centre + 4.0 * standardDeviation).toInt())
            for (bin in start..end) {
                magnitude[bin] += amplitude * gaussian((bin - centre) / standardDeviation) / standardDeviation
            }
        }

        val real = DoubleArray(SIZE)
        val imaginary = DoubleArray(SIZE)
        // The seed depends on note and timbre but not on rate, so the same pair always gets the
        // same phases.
        val random = Random(22_589_759_848_076_360L + key.note * 65_537L + key.timbre.ordinal * 104_729L)
        for (bin in 1 until halfSpectrum) {
            if (magnitude[bin] == 0.0) continue
            val phase = random.nextDouble() * 2.0 * Math.PI
            real[bin] = magnitude[bin] * cos(phase)
            imaginary[bin] = magnitude[bin] * sin(phase)
            // Each mirror bin holds the complex conjugate, which makes the inverse output real;
            // the imaginary array is then ignored.
            val mirror = SIZE - bin
            real[mirror] = real[bin]
            imaginary[mirror] = -imaginary[bin]
        }

        inverseFft(real, imaginary)
        var peak = 0.0
        for (value in real) peak = max(peak, abs(value))
        // An all-zero spectrum, as when no harmonic fits below 0.45 × rate, gives a silent table
        // instead of a division by zero.
        if (peak == 0.0) return FloatArray(SIZE)
        return FloatArray(SIZE) { index -> (real[index] / peak).toFloat() }
    }

    /**
     * In-place iterative radix-2 transform with a positive exponent, that is an unscaled inverse
     * DFT. Both arrays must hold SIZE elements.
     */
    private fun inverseFft(real: DoubleArray, imaginary: DoubleArray) {
        var j = 0
        // Bit-reversal permutation: j counts in reversed bit order, and swapping only when i < j
        // exchanges each pair once.
        for (i in 1 until SIZE) {
            var bit = SIZE / 2
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                real[i] = real[j].also { real[j] = real[i] }
                imaginary[i] = imaginary[j].also { imaginary[j] = imaginary[i] }
            }
        }
        // Butterfly passes over spans 2, 4, … SIZE. The twiddle advances by complex multiplication
        // with the step instead of a fresh cos and sin for each offset.
        var length = 2
        while (length <= SIZE) {
            val angle = 2.0 * Math.PI / length
            val stepReal = cos(angle)
            val stepImaginary = sin(angle)
            for (start in 0 until SIZE step length) {
                var twiddleReal = 1.0
                var twiddleImaginary = 0.0
                val half = length / 2
                for (offset in 0 until half) {
                    val evenIndex = start + offset
                    val oddIndex = evenIndex + half
                    val oddReal = real[oddIndex]
                    val oddImaginary = imaginary[oddIndex]
                    val twiddledReal = oddReal * twiddleReal - oddImaginary * twiddleImaginary
                    val twiddledImaginary = oddReal * twiddleImaginary + oddImaginary * twiddleReal
                    real[oddIndex] = real[evenIndex] - twiddledReal
                    imaginary[oddIndex] = imaginary[evenIndex] - twiddledImaginary
                    real[evenIndex] += twiddledReal
                    imaginary[evenIndex] += twiddledImaginary
                    val nextReal = twiddleReal * stepReal - twiddleImaginary * stepImaginary
                    twiddleImaginary = twiddleImaginary * stepReal + twiddleReal * stepImaginary
                    twiddleReal = nextReal
                }
            }
            length = length shl 1
        }
    }
}
