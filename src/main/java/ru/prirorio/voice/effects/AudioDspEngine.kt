/*
 * Runs audio through a stereo effect chain (EQ, compressor, reverb, delay, octave, limiter) in the
 * order given by settings.effectOrder. Mono input is copied to both channels, processed in place
 * as interleaved L/R frames, and averaged back to mono by the mono entry points. Before any
 * processing, and before latency or tail is read, configure() compares the current settings with
 * the last ones it applied and recomputes filters, compressor coefficients and effect parameters
 * only when they differ. Reverb, delay and octave processors are created the first time their mix
 * is above zero and then kept. reset() clears signal state; close() releases the native-style
 * processors.
 */
package ru.prirorio.voice.effects

import java.io.Closeable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

public class AudioDspEngine(
    private val sampleRate: Int,
    settings: EffectSettings = EffectSettings(),
    private val alignDenoiseLatency: Boolean = false,
) : Closeable {
    /**
     * Both the constructor value and every later assignment pass through the sanitizer, so the
     * rest of the class only ever sees sanitized settings.
     */
    public var settings: EffectSettings = settings.sanitizedForCurrentTrackProcessing()
        set(value) {
            field = value.sanitizedForCurrentTrackProcessing()
        }

    /**
     * Index 0 is left and 1 is right; each keeps its own EQ filter memory and compressor state.
     */
    private val channels = Array(2) { Channel() }
    private val limiter = SignalsmithProcessor(sampleRate, true)
    private var reverb: SignalsmithProcessor? = null
    private var delay: StereoDelay? = null
    private var octave: OctaveProcessor? = null
    /**
     * Last settings applied by configure(); null forces a full configuration on first use.
     */
    private var configured: EffectSettings? = null
    private var makeup = 1f
    /**
     * Attack and release hold one-pole smoothing coefficients between 0 and 1, not times in
     * milliseconds.
     */
    private var attack = 0f
    private var release = 0f
    /**
     * configure() runs first so an octave processor that the current settings call for exists
     * before its latency is added.
     */
    public val latencyFrames: Int
        get() {
            configure()
            return limiter.latencyFrames + (octave?.latencyFrames ?: 0)
        }

    public val tailFrames: Long
        get() {
            configure()
            val reverbTail = if (
                EffectType.REVERB in settings.disabledEffects || settings.reverbMix <= 0f
            ) {
                0L
            } else {
                // The reverb's own tail gets an extra quarter second; at 48000 Hz that adds 12000
                // frames. configure() creates the reverb whenever this branch is reached, so
                // checkNotNull holds.
                checkNotNull(reverb).tailFrames.toLong() + sampleRate / 4
            }
            val delayTail = if (EffectType.DELAY in settings.disabledEffects) {
                0L
            } else {
                // Delay may still be null if no settings so far have had a positive delay mix.
                delay?.tailFrames ?: 0L
            }
            return reverbTail + delayTail
        }

    public val compressorGainReductionDb: Float
        get() = if (
            EffectType.COMPRESSOR in settings.disabledEffects ||
            settings.compression <= 0f
        ) {
            0f
        } else {
            // Reduction is measured on the dry/wet-blended gain without makeup, taking the worse
            // channel; with compression 0.5 and gain 0.5 the blend is 0.75, about 2.5 dB.
            channels.maxOf { channel ->
                -linearToDb(
                    1f + settings.compression * (channel.compressorGain - 1f),
                )
            }.coerceAtLeast(0f)
        }

    public fun process(sample: Short): Short = process(sample.toInt())

    public fun process(sample: Int): Short {
        // Out-of-range ints are clamped to 16-bit first, so 40000 behaves like 32767.
        val safeSample = sample.coerceIn(-32_768, 32_767)
        val output = processFloat(safeSample / 32_768f)
            .coerceIn(-0.999f, 0.999f)
        return (output * 32_767f).toInt().toShort()
    }

    /**
     * Each call allocates three arrays for a single sample, so block calls are preferable for
     * streams.
     */
    public fun processFloat(input: Float): Float = processBlock(floatArrayOf(input))[0]

    public fun processBlock(input: FloatArray): FloatArray {
        val stereo = processStereoBlock(input)
        return FloatArray(input.size) { frame ->
            (stereo[frame * 2] + stereo[frame * 2 + 1]) * 0.5f
        }
    }

    /**
     * Each mono sample fills both slots of its frame: [a, b] becomes [a, a, b, b].
     */
    public fun processStereoBlock(input: FloatArray): FloatArray =
        FloatArray(input.size * 2) { index ->
            input[index / 2]
        }.also(::processInterleavedStereoInPlace)

    public fun processInterleavedStereoInPlace(output: FloatArray) {
        require(output.size % 2 == 0) { "Stereo input needs complete L/R frames" }
        configure()
        val frameCount = output.size / 2
        // Effects run in list order; one missing from the list is skipped and one listed twice
        // runs twice.
        settings.effectOrder.forEach { effect ->
            when (effect) {
                // These four run whenever their processor exists, even when disabled, because
                // configure() hands a disabled effect a mix of zero instead; the limiter is told
                // through configureLimiter whether it is active.
                EffectType.REVERB -> reverb?.processInterleaved(output)
                EffectType.DELAY -> delay?.processInterleaved(output)
                EffectType.OCTAVE -> octave?.processInterleaved(output)
                EffectType.LIMITER -> limiter.processInterleaved(output)
                else -> if (effect !in settings.disabledEffects) {
                    for (frame in 0 until frameCount) {
                        for (channelIndex in 0 until 2) {
                            val index = frame * 2 + channelIndex
                            var value = output[index]
                            val channel = channels[channelIndex]
                            when (effect) {
                                // The five bands run in series from 80 Hz up to 12 kHz.
                                EffectType.EQ ->
                                    for (band in channel.bands) value = band.process(value)
                                EffectType.COMPRESSOR -> value = compress(value, channel)
                                else -> Unit
                            }
                            output[index] = value
                        }
                    }
                }
            }
        }
    }

    private fun configure() {
        // Comparison is by ==, so assigning equal settings does not restart filter ramps or
        // reconfigure processors.
        if (configured == settings) return
        val gains = floatArrayOf(
            settings.eq80GainDb,
            settings.eq250GainDb,
            settings.eq1000GainDb,
            settings.eq4000GainDb,
            settings.eq12000GainDb,
        )
        val frequencies = floatArrayOf(80f, 250f, 1_000f, 4_000f, 12_000f)
        channels.forEach { channel ->
            channel.bands.forEachIndexed { index, band ->
                band.configure(frequencies[index], gains[index], sampleRate)
            }
        }
        // Coefficient exp(-1000 / (rate × ms)); at 48000 Hz and 12 ms this is exp(-1/576) ≈
        // 0.99827 per sample.
        attack = exp(-1_000f / (sampleRate * settings.compressorAttackMs))
        release = exp(-1_000f / (sampleRate * settings.compressorReleaseMs))
        makeup = dbToLinear(settings.compressorMakeupGainDb)
        limiter.configureLimiter(
            settings.limiterInputGainDb,
            EffectType.LIMITER !in settings.disabledEffects,
        )
        val reverbMix = if (EffectType.REVERB in settings.disabledEffects) {
            0f
        } else {
            settings.reverbMix
        }
        // A processor, once created, stays until close(), so lowering its mix to zero later keeps
        // it running at zero mix rather than removing it.
        if (reverbMix > 0f && reverb == null) {
            reverb = SignalsmithProcessor(sampleRate)
        }
        reverb?.configureReverb(
            mix = reverbMix,
            roomSize = settings.reverbRoomSize,
            decaySeconds = settings.reverbDecaySeconds,
        )
        val delayMix = if (EffectType.DELAY in settings.disabledEffects) {
            0f
        } else {
            settings.delayMix
        }
        if (delayMix > 0f && delay == null) {
            delay = StereoDelay(sampleRate)
        }
        delay?.configure(
            timeMs = settings.delayTimeMs,
            feedback = settings.delayFeedback,
            mix = delayMix,
            damping = settings.delayDamping,
        )
        val octaveMix = if (EffectType.OCTAVE in settings.disabledEffects) {
            0f
        } else {
            settings.octaveMix
        }
        if (octaveMix > 0f && octave == null) {
            octave = OctaveProcessor(sampleRate)
        }
        octave?.configure(settings.octaveDirection, octaveMix)
        // Stored last so a failure above leaves configured unchanged and the next call retries.
        configured = settings
    }

    // Soft-knee compressor: smoothed power detector, 6 dB knee, blended by the compression amount.
    private fun compress(
        value: Float,
        state: Channel,
    ): Float {
        // Returning early also leaves the detector and gain state frozen until compression is
        // raised again.
        if (settings.compression == 0f) return value
        val power = value * value
        // One-pole follower on signal power: the new value moves from the input toward the old one
        // by the attack coefficient when power rises, by release when it falls.
        state.compressorPower = power + (
            if (power > state.compressorPower) {
                attack
            } else {
                release
            }
            ) * (state.compressorPower - power)
        // The power floor bounds the level at -120 dB so silence never reaches log10(0).
        val level = linearToDb(sqrt(state.compressorPower.coerceAtLeast(1e-12f)))
        val over = level - settings.compressorThresholdDb
        val knee = 6f
        // With threshold -20 dB and ratio 3, a -10 dB level is 10 dB over and gets 10 × 2/3 ≈ 6.67
        // dB of reduction; exactly at threshold the knee gives 3² × (2/3) / 12 = 0.5 dB.
        val reduction = when {
            over <= -knee / 2f -> 0f
            over >= knee / 2f -> over * (1f - 1f / settings.compressorRatio)
            else -> (over + knee / 2f).pow(2) *
                (1f - 1f / settings.compressorRatio) / (2f * knee)
        }
        val target = dbToLinear(-reduction)
        // Gain is smoothed with attack while it is dropping and release while it recovers,
        // mirroring the detector.
        state.compressorGain = target + (
            if (target < state.compressorGain) {
                attack
            } else {
                release
            }
            ) * (state.compressorGain - target)
        // Compression acts as a dry/wet amount: 1 gives the fully compressed signal with makeup,
        // 0.5 sits halfway between it and the input.
        return value + settings.compression * (
            (value * state.compressorGain * makeup) - value
            )
    }

    /**
     * configured is kept, so settings stay applied; only signal memory and ramps are cleared.
     */
    public fun reset() {
        channels.forEach { channel ->
            channel.bands.forEach { it.reset() }
            channel.compressorGain = 1f
            channel.compressorPower = 0f
        }
        reverb?.reset()
        delay?.reset()
        octave?.reset()
        limiter.reset()
    }

    override fun close() {
        reverb?.close()
        reverb = null
        delay = null
        octave?.close()
        octave = null
        limiter.close()
    }

    private fun dbToLinear(db: Float): Float = 10f.pow(db / 20f)

    /**
     * Values at or below zero are floored to 1e-12, giving -240 dB.
     */
    private fun linearToDb(value: Float): Float =
        20f * kotlin.math.log10(value.coerceAtLeast(1e-12f))

    private inner class Channel {
        val bands = Array(5) { PeakingBand() }
        var compressorPower = 0f
        var compressorGain = 1f
    }

    /**
     * Peaking biquad whose b/a coefficients glide toward the target t-coefficients after each
     * reconfiguration; z1 and z2 are the filter memory.
     */
    private class PeakingBand {
        private var b0 = 1f
        private var b1 = 0f
        private var b2 = 0f
        private var a1 = 0f
        private var a2 = 0f
        private var z1 = 0f
        private var z2 = 0f
        private var tb0 = 1f
        private var tb1 = 0f
        private var tb2 = 0f
        private var ta1 = 0f
        private var ta2 = 0f
        private var ramp = 0
        private var initialized = false

        fun configure(
            frequency: Float,
            gainDb: Float,
            rate: Int,
        ) {
            // Amplitude is 10^(gain/40), the square root of the linear gain, as the peaking form
            // needs; +6 dB gives about 1.41.
            val amp = 10f.pow(gainDb / 40f)
            // The centre frequency is capped at 0.45 × rate, so at 22050 Hz the 12 kHz band sits
            // near 9923 Hz.
            val omega = 2f * PI.toFloat() *
                frequency.coerceAtMost(rate * 0.45f) / rate
            // This fixes Q at sqrt(0.5), about 0.707, for every band.
            val alpha = sin(omega) / (2f * sqrt(0.5f))
            val a0 = 1f + alpha / amp
            tb0 = (1f + alpha * amp) / a0
            tb1 = -2f * cos(omega) / a0
            tb2 = (1f - alpha * amp) / a0
            ta1 = -2f * cos(omega) / a0
            ta2 = (1f - alpha / amp) / a0
            if (!initialized) {
                b0 = tb0
                b1 = tb1
                b2 = tb2
                a1 = ta1
                a2 = ta2
                initialized = true
            } else {
                // Glide to the new coefficients over about 5 ms to avoid clicks.
                ramp = (rate / 200).coerceAtLeast(1)
            }
        }

        fun process(value: Float): Float {
            if (ramp > 0) {
                // Each step covers 1/ramp of the remaining gap, so the coefficients land exactly
                // on the targets when ramp reaches 1.
                b0 += (tb0 - b0) / ramp
                b1 += (tb1 - b1) / ramp
                b2 += (tb2 - b2) / ramp
                a1 += (ta1 - a1) / ramp
                a2 += (ta2 - a2) / ramp
                ramp--
            }
            // Transposed direct form II: z1 and z2 carry the previous samples' contributions.
            val output = b0 * value + z1
            z1 = b1 * value - a1 * output + z2
            z2 = b2 * value - a2 * output
            return output
        }

        /**
         * Besides clearing memory, any glide in progress jumps straight to the target
         * coefficients.
         */
        fun reset() {
            z1 = 0f
            z2 = 0f
            b0 = tb0
            b1 = tb1
            b2 = tb2
            a1 = ta1
            a2 = ta2
            ramp = 0
        }
    }
}
