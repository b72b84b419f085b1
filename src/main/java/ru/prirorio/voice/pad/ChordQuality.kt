/*
 * Lists chord qualities, each with the suffix that chord labels append.
 */
package ru.prirorio.voice.pad

enum class ChordQuality(val suffix: String) {
    MAJOR(""),
    MINOR("m"),
    DOMINANT7("7"),
    MINOR7("m7"),
    MAJOR7("maj7"),
    SUS2("sus2"),
    SUS4("sus4"),
    DIMINISHED("dim")
}
