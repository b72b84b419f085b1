/*
 * Checks the audio effect engine on generated signals. Each test renders a buffer through a fresh
 * AudioDspEngine and measures the RMS or peak of the result against a flat or dry render. The
 * limiter test also drives SignalsmithProcessor directly to read the gain reduction it reports.
 */
package ru.prirorio.voice.effects

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioDspEngineTest {
    private val rate = 48_000

    /**
     * One sample per frame at [rate], so passing rate as the frame count gives one second.
     */
    private fun sine(hz: Double, amplitude: Float, frames: Int) =
        FloatArray(frames) { (amplitude * sin(2 * PI * hz * it / rate)).toFloat() }

    /**
     * RMS from index [from] to the end, which leaves out the start where filters and envelopes are
     * still settling.
     */
    private fun rms(x: FloatArray, from: Int) =
        sqrt(x.drop(from).sumOf { it.toDouble() * it } / (x.size - from))

    /**
     * Each render uses a new engine, closed by use, so no filter or reverb state carries over from
     * one render to the next.
     */
    private fun render(settings: EffectSettings, input: FloatArray) =
        AudioDspEngine(rate, settings).use { it.processBlock(input) }

    @Test
    fun eqBoostAt1kHzRaisesA1kHzSineBySetGain() {
        val input = sine(1_000.0, 0.1f, rate)
        // Only the second half second is measured, after the EQ filter has settled. A 6 dB boost
        // is a level ratio of about 2.0.
        val flat = rms(render(EffectSettings(), input), rate / 2)
        val boosted = rms(render(EffectSettings(eq1000GainDb = 6f), input), rate / 2)
        assertEquals(6.0, 20 * log10(boosted / flat), 0.3)
    }

    @Test
    fun reverbLeavesATailAfterAnImpulse() {
        val impulse = FloatArray(rate).also { it[0] = 0.8f }
        val tailStart = rate / 5 // 200 ms after the impulse
        val dry = render(EffectSettings(), impulse)
        // With default settings nothing remains 200 ms after the impulse, so any tail in the wet
        // render comes from the reverb.
        assertEquals(0.0, rms(dry, tailStart), 0.0)

        AudioDspEngine(rate, EffectSettings(reverbMix = 0.5f, reverbDecaySeconds = 2f)).use { engine ->
            val wet = engine.processBlock(impulse)
            assertTrue(rms(wet, tailStart) > 1e-4)
            // The reported tail covers at least the decay time.
            assertTrue(engine.tailFrames >= 2L * rate)
        }
    }

    @Test
    fun limiterKeepsALoudSineUnderTheCeiling() {
        val loud = sine(440.0, 0.5f, rate)
        val out = render(EffectSettings(limiterInputGainDb = 18f), loud)
        val peak = out.maxOf { abs(it) }
        val ceiling = 0.891f // -1 dBFS
        // The peak must sit at the ceiling, not merely under it. Staying above 80% of the ceiling
        // shows the limiter is not simply muting the signal.
        assertTrue("peak $peak", peak <= ceiling + 1e-4f && peak > 0.8f * ceiling)

        // 0.5 (-6 dBFS) driven by 18 dB is ~+12 dBFS, so ~13 dB must come off to reach -1 dBFS.
        SignalsmithProcessor(rate, limiter = true).use { limiter ->
            limiter.configureLimiter(18f, enabled = true)
            // Each mono sample is written twice, so the processor gets interleaved stereo with
            // both channels equal.
            limiter.processInterleaved(FloatArray(loud.size * 2) { loud[it / 2] })
            assertEquals(13f, limiter.gainReductionDb, 0.5f)
        }
    }
}
