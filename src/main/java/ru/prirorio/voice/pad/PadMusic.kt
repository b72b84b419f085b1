/*
 * Turns a chord and pad settings into sorted, de-duplicated MIDI note numbers, using the chord's
 * degree override when it has one and the settings' degrees otherwise.
 */
package ru.prirorio.voice.pad

object PadMusic {
    /**
     * Each degree becomes (baseOctave + 1 + octave) * 12 + root + interval, clamped to 24..108;
     * with baseOctave 3, octave 0, root 0 and a major fifth, 48 + 7 gives 55.
     */
    fun notes(chord: PadChord, settings: PadSettings): List<Int> =
        (chord.degreesOverride ?: settings.degrees).map { degree ->
            val interval = when (degree.degree) {
                1 -> 0
                // The third shifts with quality: 3 for minor, minor seventh or diminished, 2 for
                // sus2, 5 for sus4, and 4 otherwise.
                3 -> if (chord.quality == ChordQuality.MINOR || chord.quality == ChordQuality.MINOR7 || chord.quality == ChordQuality.DIMINISHED) 3 else if (chord.quality == ChordQuality.SUS2) 2 else if (chord.quality == ChordQuality.SUS4) 5 else 4
                5 -> if (chord.quality == ChordQuality.DIMINISHED) 6 else 7
                7 -> if (chord.quality == ChordQuality.MAJOR7 || chord.quality == ChordQuality.MAJOR) 11 else 10
                9 -> 14
                else -> error("Unsupported chord degree")
            }
            ((settings.baseOctave + 1 + degree.octave) * 12 + chord.root + interval).coerceIn(24, 108)
        }.distinct().sorted()
}
