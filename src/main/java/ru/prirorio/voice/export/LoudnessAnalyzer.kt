package ru.prirorio.voice.export

import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.tan

/**
 * Integrated loudness of interleaved stereo PCM per ITU-R BS.1770-4 / EBU R128: K-weighting,
 * 400 ms blocks every 100 ms (75% overlap), an absolute gate at -70 LUFS and a relative gate
 * 10 LU below the loudness of the blocks that pass it.
 */
class LoudnessAnalyzer(sampleRate: Int = 48_000) {
    init {
        // A zero rate would divide by zero in both filter designs.
        require(sampleRate > 0) { "Sample rate must be positive" }
    }

    // Both K-weighting stages are derived for the actual rate; at 48 kHz they give the
    // coefficients tabled in BS.1770. Each array holds b0, b1, b2, a1, a2.
    private val shelf = highShelf(sampleRate)
    private val highPass = highPass(sampleRate)

    // 100 ms hop; four hops make one 400 ms block (4410 frames at 44.1 kHz, 4800 at 48 kHz).
    private val stepFrames = ((sampleRate + 5) / 10).coerceAtLeast(1)

    fun accumulator(): Accumulator = Accumulator()

    /** Streaming state for one signal: feed it in order, read the loudness at any point. */
    inner class Accumulator internal constructor() {
        // Two direct-form II transposed states per stage and channel.
        private val shelfState = DoubleArray(CHANNELS * 2)
        private val highPassState = DoubleArray(CHANNELS * 2)

        // Weighted energy of the last four hops, as a ring, and of the hop being filled.
        private val stepEnergy = DoubleArray(STEPS_PER_BLOCK)
        private var stepsDone = 0
        private var stepEnergyNow = 0.0
        private var frameInStep = 0

        // Mean square (summed over channels) of every complete block.
        private val blockPowers = ArrayList<Double>()

        /** Adds [length] interleaved samples starting at [offset]; both must be whole frames. */
        fun add(samples: FloatArray, offset: Int = 0, length: Int = samples.size - offset) {
            require(offset >= 0 && length >= 0 && offset + length <= samples.size) { "Range outside the buffer" }
            // Filter state is kept per channel, so a range starting mid-frame would swap the left
            // and right histories.
            require(offset % CHANNELS == 0 && length % CHANNELS == 0) { "Expected interleaved stereo PCM" }
            for (index in offset until offset + length step CHANNELS) {
                for (channel in 0 until CHANNELS) {
                    val stage = biquad(samples[index + channel].toDouble(), shelf, shelfState, channel * 2)
                    val weighted = biquad(stage, highPass, highPassState, channel * 2)
                    // Channel weights G are 1.0 for left and right.
                    stepEnergyNow += weighted * weighted
                }
                // A partial hop carries over to the next call, so feeding a signal in chunks of
                // any whole-frame size gives the same blocks.
                if (++frameInStep == stepFrames) closeStep()
            }
        }

        /** Gated integrated loudness; negative infinity when no block passes the absolute gate. */
        fun integratedLufs(): Float {
            // Strictly above: a block at exactly -70 LUFS is gated out.
            val loud = blockPowers.filter { it > ABSOLUTE_GATE_POWER }
            if (loud.isEmpty()) return Float.NEGATIVE_INFINITY
            // -10 LU relative to the absolutely gated loudness is a tenth of its power.
            val relativeGate = loud.average() * RELATIVE_GATE_RATIO
            // This set is never empty: the loudest block is at least the mean, and the mean is
            // above a tenth of itself, so the average is never NaN.
            return lufs(loud.filter { it > relativeGate }.average()).toFloat()
        }

        private fun closeStep() {
            // The slot of the oldest of the last four hops is overwritten.
            stepEnergy[stepsDone % STEPS_PER_BLOCK] = stepEnergyNow
            stepsDone++
            stepEnergyNow = 0.0
            frameInStep = 0
            // Only complete 400 ms blocks count, so the first one closes with the fourth hop.
            if (stepsDone >= STEPS_PER_BLOCK) blockPowers.add(stepEnergy.sum() / (stepFrames * STEPS_PER_BLOCK))
        }
    }

    private companion object {
        const val CHANNELS = 2
        const val STEPS_PER_BLOCK = 4
        const val LOUDNESS_OFFSET = -0.691
        const val RELATIVE_GATE_RATIO = 0.1

        /** Block power whose loudness is exactly -70 LUFS. */
        val ABSOLUTE_GATE_POWER = 10.0.pow((-70.0 - LOUDNESS_OFFSET) / 10.0)

        /**
         * Example: power 0.01 gives -0.691 - 20 = -20.691 LUFS; power 0 gives negative infinity.
         */
        fun lufs(power: Double): Double = LOUDNESS_OFFSET + 10.0 * log10(power)

        /**
         * One sample through a biquad with a0 normalised to 1; a1 and a2 are subtracted, and
         * state[at], state[at + 1] hold the two delays of one channel.
         */
        fun biquad(input: Double, c: DoubleArray, state: DoubleArray, at: Int): Double {
            val output = c[0] * input + state[at]
            state[at] = c[1] * input - c[3] * output + state[at + 1]
            state[at + 1] = c[2] * input - c[4] * output
            return output
        }

        /** Stage 1: the +4 dB shelf above about 1.7 kHz that models the head. */
        fun highShelf(sampleRate: Int): DoubleArray {
            // tan(pi f / fs) pre-warps the bilinear transform, so the corner lands at the same
            // frequency at any sample rate.
            val k = tan(PI * 1681.974450955533 / sampleRate)
            val q = 0.7071752369554196
            val vh = 10.0.pow(3.999843853973347 / 20.0)
            val vb = vh.pow(0.4996667741545416)
            val a0 = 1.0 + k / q + k * k
            return doubleArrayOf(
                (vh + vb * k / q + k * k) / a0,
                2.0 * (k * k - vh) / a0,
                (vh - vb * k / q + k * k) / a0,
                2.0 * (k * k - 1.0) / a0,
                (1.0 - k / q + k * k) / a0
            )
        }

        /** Stage 2: the RLB high pass near 38 Hz; its numerator stays 1, -2, 1 as in the standard. */
        fun highPass(sampleRate: Int): DoubleArray {
            val k = tan(PI * 38.13547087602444 / sampleRate)
            val q = 0.5003270373238773
            val a0 = 1.0 + k / q + k * k
            return doubleArrayOf(1.0, -2.0, 1.0, 2.0 * (k * k - 1.0) / a0, (1.0 - k / q + k * k) / a0)
        }
    }
}
