/*
 * Measures the true peak of interleaved stereo PCM by reconstructing four points per frame with a
 * Lanczos kernel, and scales the whole buffer by one gain when that peak exceeds the ceiling.
 * Kernel weights for each phase are precomputed once per instance; process measures first, then
 * either copies or scales.
 */
package ru.prirorio.voice.export

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Последний предел экспортного сигнала по true peak.
 *
 * Включается только если реконструированная межсэмпловая кривая выходит выше
 * потолка, и применяет одно общее ослабление ко всему буферу. Входной массив
 * не меняется: всегда возвращается новый.
 */
class TruePeakLimiter(
    private val ceilingDbtp: Float = -1f,
    private val oversampleFactor: Int = 4,
) {
    init {
        // The phase weights and the reconstruction loop are built around exactly four phases per
        // frame.
        require(oversampleFactor == 4) { "The finalizer uses fixed 4x true-peak sampling" }
    }

    fun process(interleavedPcm: FloatArray): FloatArray {
        require(interleavedPcm.size % CHANNELS == 0) { "Expected interleaved stereo PCM" }
        val measuredDbtp = measureTruePeakDbtp(interleavedPcm)
        // Silent input, measured as negative infinity, or a peak at or below the ceiling returns
        // an unchanged copy.
        if (!measuredDbtp.isFinite() || measuredDbtp <= ceilingDbtp) return interleavedPcm.copyOf()

        // The gain maps the measured peak onto the ceiling: +2 dBTP against a −1 ceiling gives
        // 10^(−3/20) ≈ 0.708, and because reconstruction is linear, the scaled curve peaks at the
        // ceiling.
        val gain = 10.0.pow((ceilingDbtp - measuredDbtp) / 20.0).toFloat()
        return FloatArray(interleavedPcm.size) { index -> interleavedPcm[index] * gain }
    }

    fun measureTruePeakDbtp(interleavedPcm: FloatArray): Float {
        val peak = measurePeakAmplitude(interleavedPcm)
        // A zero peak, from silence or an empty range, gives negative infinity; amplitude 0.5
        // gives about −6.02 dBTP.
        return if (peak <= 0f) Float.NEGATIVE_INFINITY else (20.0 * log10(peak.toDouble())).toFloat()
    }

    /**
     * Возвращает максимум 4x-реконструированной кривой в диапазоне
     * [firstFrame, lastFrameExclusive).
     */
    fun measurePeakAmplitude(
        interleavedPcm: FloatArray,
        firstFrame: Int = 0,
        lastFrameExclusive: Int = interleavedPcm.size / CHANNELS,
    ): Float {
        require(interleavedPcm.size % CHANNELS == 0) { "Expected interleaved stereo PCM" }
        val frameCount = interleavedPcm.size / CHANNELS
        // An empty range, where firstFrame equals lastFrameExclusive, is allowed and yields 0.
        require(firstFrame in 0..lastFrameExclusive && lastFrameExclusive <= frameCount)
        var peak = 0f
        // Each frame is checked at four phases in both channels, and each phase reads up to 16
        // neighbouring frames, so frames outside the range still affect the result.
        for (frame in firstFrame until lastFrameExclusive) {
            for (phase in 0 until oversampleFactor) {
                for (channel in 0 until CHANNELS) {
                    peak = max(peak, abs(reconstruct(interleavedPcm, frameCount, channel, frame, phase)))
                }
            }
        }
        return peak
    }

    private fun reconstruct(samples: FloatArray, frameCount: Int, channel: Int, centre: Int, phase: Int): Float {
        // Phase 0 falls exactly on a stored sample, so no interpolation is needed.
        if (phase == 0) return samples[(centre * CHANNELS) + channel]
        val weights = phaseWeights[phase]
        var weightSum = 0.0
        var sample = 0.0
        for (offset in weights.indices) {
            // Offsets 0..15 cover frames centre−7 through centre+8, eight on each side of the
            // point phase/4 of a frame after centre.
            val index = centre - KERNEL_RADIUS + 1 + offset
            if (index !in 0 until frameCount) continue
            val weight = weights[offset]
            sample += samples[(index * CHANNELS) + channel] * weight
            weightSum += weight
        }
        // Отсчёты за краями файла пропускаются, результат нормируется на сумму
        // оставшихся весов; при нулевой сумме фаза считается тишиной.
        return if (weightSum == 0.0) 0f else (sample / weightSum).toFloat()
    }

    /**
     * The sinc is windowed by a sinc stretched over KERNEL_RADIUS frames, so the weight drops to
     * zero at ±8 frames and beyond.
     */
    private fun lanczos(x: Double): Double {
        if (x == 0.0) return 1.0
        if (abs(x) >= KERNEL_RADIUS) return 0.0
        val angle = PI * x
        return sin(angle) / angle * (sin(angle / KERNEL_RADIUS) / (angle / KERNEL_RADIUS))
    }

    /**
     * Row p holds weights for distances p/4 + 7 − offset, matching the frame indices chosen in
     * reconstruct.
     */
    private val phaseWeights = Array(oversampleFactor) { phase ->
        DoubleArray(KERNEL_RADIUS * 2) { offset -> lanczos((phase.toDouble() / oversampleFactor) + KERNEL_RADIUS - 1 - offset) }
    }

    private companion object {
        const val CHANNELS = 2
        const val KERNEL_RADIUS = 8
    }
}
