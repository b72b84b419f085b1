/*
 * A min/max sample pair; amplitude is the larger magnitude.
 */
package ru.prirorio.voice.ui

import kotlin.math.abs
import kotlin.math.max

data class WaveformPeak(
    val minimum: Float,
    val maximum: Float,
) {
    val amplitude: Float get() = max(abs(minimum), abs(maximum))
}
