package ru.prirorio.voice.pad

import ru.prirorio.voice.project.FadeCurve

/**
 * Fade-in or fade-out between [startMillis] and [endMillis] using [curve].
 */
data class PadCrossfade(
    val startMillis: Long,
    val endMillis: Long,
    val fadeIn: Boolean,
    val curve: FadeCurve = FadeCurve.LINEAR,
) {
    init {
        // Throws IllegalArgumentException unless the range is non-empty and non-negative; a
        // zero-length fade such as 100..100 is rejected.
        require(startMillis >= 0 && endMillis > startMillis)
    }
}
