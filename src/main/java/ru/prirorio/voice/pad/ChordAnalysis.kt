/*
 * Bundles recognized chords with an optional key label, which may be null.
 */
package ru.prirorio.voice.pad

data class ChordAnalysis(
    val chords: List<RecognizedChord>,
    val keyLabel: String?
)
