/*
 * Describes a chord by pitch-class root and quality, checks its limits on construction, and
 * derives a text label.
 */
package ru.prirorio.voice.pad

data class PadChord(
    val root: Int,
    val quality: ChordQuality = ChordQuality.MAJOR,
    val localNotes: List<PadLocalNote> = emptyList(),
    val degreesOverride: List<PadDegree>? = null,
    val uncertain: Boolean = false,
    val anchored: Boolean = false
) {
    init {
        require(root in 0..11)
        require(localNotes.size <= 32)
        // When an override is present, it must hold one to eight distinct degrees.
        degreesOverride?.let {
            require(it.size in 1..8 && it.distinct().size == it.size)
        }
    }

    /**
     * The root indexes sharp-named pitch classes, so root 9 with MINOR gives "Am".
     */
    val label: String
        get() = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")[root] +
            quality.suffix
}
