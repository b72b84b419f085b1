package ru.prirorio.voice.export

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test

class LoudnessAnalyzerTest {
    /** Interleaved stereo 1 kHz sine, the same on both channels. */
    private fun sine(amplitude: Double, seconds: Double, sampleRate: Int): FloatArray {
        val frames = (seconds * sampleRate).toInt()
        // it / 2 is integer division, so both samples of a frame take the same phase and the two
        // channels stay equal.
        return FloatArray(frames * 2) { (amplitude * sin(2 * PI * 1000.0 * (it / 2) / sampleRate)).toFloat() }
    }

    private fun measure(vararg parts: FloatArray, sampleRate: Int = 48_000): Float =
        LoudnessAnalyzer(sampleRate).accumulator().apply { parts.forEach { add(it) } }.integratedLufs()

    @Test
    fun stereoSineAtMinus20DbfsReadsMinus20Lufs() {
        // EBU Tech 3341 case 1, at -20 dBFS; 44.1 kHz checks the derived filter coefficients.
        assertEquals(-20f, measure(sine(0.1, 20.0, 48_000)), 0.1f)
        assertEquals(-20f, measure(sine(0.1, 20.0, 44_100), sampleRate = 44_100), 0.1f)
    }

    @Test
    fun chunkedFeedMatchesOneBuffer() {
        val signal = sine(0.1, 5.0, 48_000)
        val accumulator = LoudnessAnalyzer().accumulator()
        // Ranges of 8192 frames fed out of a larger buffer, as the renderer does.
        for (start in signal.indices step 16_384) accumulator.add(signal, start, minOf(16_384, signal.size - start))
        // Feeding in ranges may change only float rounding, hence the 1e-4 tolerance.
        assertEquals(measure(signal), accumulator.integratedLufs(), 1e-4f)
    }

    @Test
    fun quietPartsBelowTheRelativeGateAreLeftOut() {
        // EBU Tech 3341 case 3: 10 s at -36, 60 s at -23, 10 s at -36 dBFS reads -23 LUFS.
        val quiet = sine(0.0158489, 10.0, 48_000)
        // 0.0158489 and 0.0707946 are 10^(-36/20) and 10^(-23/20); one quiet buffer serves both
        // ends.
        assertEquals(-23f, measure(quiet, sine(0.0707946, 60.0, 48_000), quiet), 0.1f)
    }

    @Test
    fun silenceAndSignalsBelowTheAbsoluteGateReadNegativeInfinity() {
        assertEquals(Float.NEGATIVE_INFINITY, measure(FloatArray(48_000 * 2 * 3)), 0f)
        // 0.0001 is -80 dBFS, under the -70 LUFS absolute gate of BS.1770.
        assertEquals(Float.NEGATIVE_INFINITY, measure(sine(0.0001, 3.0, 48_000)), 0f)
        // Shorter than one 400 ms block.
        assertEquals(Float.NEGATIVE_INFINITY, measure(sine(0.1, 0.3, 48_000)), 0f)
    }

    @Test
    fun truePeakFindsTheCrestBetweenSamplesOfAQuarterRateSine() {
        // 12 kHz at 48 kHz, 45° phase: every sample sits at ±0.707 (-3 dB), the crests between them.
        val signal = FloatArray(4_800 * 2) { sin(PI / 2 * (it / 2) + PI / 4).toFloat() }
        val samplePeakDb = 20 * log10(signal.maxOf { abs(it) })
        // Measured away from the buffer edges, as the renderer does with its halo frames.
        val truePeakDb = 20 * log10(TruePeakLimiter().measurePeakAmplitude(signal, 8, 4_792))
        assertEquals(-3.01f, samplePeakDb, 0.05f)
        // A sine of amplitude 1 peaks at 0 dB; the half-dB margin allows the estimate between
        // samples to fall short of the crest.
        assertEquals(0f, truePeakDb, 0.5f)
    }
}
