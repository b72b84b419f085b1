/*
 * Scales waveform peaks for display against a reference level near the 95th percentile of
 * magnitudes, so a few loud spikes do not flatten everything else. normalize divides by that
 * reference and clamps to 0..1. referencePcmPeaks finds the same kind of reference from
 * interleaved 16-bit min/max pairs, using a histogram instead of sorting.
 */
package ru.prirorio.voice.ui

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max

object WaveformDisplayNormalizer {
    fun normalize(peaks: List<Float>): List<Float> =
        if (peaks.isEmpty()) emptyList() else {
            val reference = reference(peaks)
            peaks.map { if (it.isFinite()) (abs(it) / reference).coerceIn(0f, 1f) else 0f }
        }

    fun reference(peaks: List<Float>): Float {
        val active = peaks.asSequence()
            .filter { it.isFinite() }
            .map { abs(it) }
            .filter { it > 0.00001f }
            .sorted()
            .toList()
        if (active.isEmpty()) return 1f
        // Near-silent values are already dropped; with 21 active values lastIndex is 20, so index
        // 19 is the reference.
        val index = (active.lastIndex * 0.95f).toInt().coerceIn(0, active.lastIndex)
        return active[index].coerceAtLeast(0.00001f)
    }

    fun referencePcmPeaks(minMax: ShortArray): Float {
        // Slots 0..32768 hold every magnitude, because the absolute value of -32768 is 32768.
        val histogram = IntArray(32_769)
        var samples = 0
        for (index in 0 until minMax.size step 2) {
            val minimum = minMax[index].toInt().absoluteValue
            val maximum = minMax[index + 1].toInt().absoluteValue
            val peak = max(minimum, maximum)
            if (peak > 0) {
                histogram[peak]++
                samples++
            }
        }
        if (samples == 0) return 1f
        // The first magnitude whose running count passes this zero-based rank is returned as a
        // fraction of full scale.
        val rank = ((samples - 1) * 0.95f).toInt()
        var passed = 0
        for (value in 1..32_768) {
            passed += histogram[value]
            if (passed > rank) return value / 32_768f
        }
        return 1f
    }
}
