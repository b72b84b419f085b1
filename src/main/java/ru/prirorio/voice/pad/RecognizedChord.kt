/*
 * Immutable record of one recognized chord over a time span.
 */
package ru.prirorio.voice.pad

data class RecognizedChord(
    val startMillis: Long,
    val endMillis: Long,
    val root: Int,
    val minor: Boolean,
    val uncertain: Boolean
)
