package ru.prirorio.voice.pad

/**
 * Chords typed as text, such as "Am F C G" or "C#m7, Bb": each word is a root letter, an optional
 * # or b, then a [ChordQuality] suffix ("" for major). Words are split by spaces, commas or bars.
 */
object PadChordText {
    /**
     * Roots are capital letters only, so "Bb" is B flat and "bb" is no chord.
     */
    private val WORD = Regex("([A-G])([#b]?)(.*)")
    private val ROOTS = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)

    /** The typed chords, marked [anchored] as manual ones; null for no words or a word that is no chord. */
    fun parse(text: String, anchored: Boolean = true): List<PadChord>? =
        text.split(Regex("[\\s,|]+")).filter { it.isNotEmpty() }.ifEmpty { return null }.map { word ->
            val (letter, accidental, suffix) = (WORD.matchEntire(word) ?: return null).destructured
            // The suffix must match exactly, including case.
            val quality = ChordQuality.entries.firstOrNull { it.suffix == suffix } ?: return null
            // Flat adds 11 so the root stays non-negative: Cb gives 11, B.
            val shift = when (accidental) { "#" -> 1; "b" -> 11; else -> 0 }
            PadChord((ROOTS.getValue(letter[0]) + shift) % 12, quality, anchored = anchored)
        }
}
