/*
 * Loads peak sources through one shared cache of 32 MiB, and reads the whole duration exactly into
 * per-bucket amplitudes.
 */
package ru.prirorio.voice.ui

import java.io.File

object WaveformPeaks {
    private val cache = WaveformPeakCache(32 * 1024 * 1024L)

    fun load(file: File): WaveformPeakSource = cache.load(file)

    fun read(file: File, bucketCount: Int = 256): List<Float> {
        val source = load(file)
        return source.query(0.0, source.durationMillis, bucketCount).map { it.amplitude }
    }
}
