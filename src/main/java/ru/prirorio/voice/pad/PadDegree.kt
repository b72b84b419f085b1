package ru.prirorio.voice.pad

/**
 * Chord degree used to build the pad harmony.
 * [degree] — one of the values 1, 3, 5, 7, 9.
 * [octave] — octave offset relative to the base one (−2..+2).
 */
data class PadDegree(
    val degree: Int,
    val octave: Int = 0,
) {
    init {
        // Only odd degrees up to 9 pass, so 2, 4 or 6 throw.
        require(degree in listOf(1, 3, 5, 7, 9))
        // Octave offset is bounded to two either way.
        require(octave in -2..2)
    }
}
