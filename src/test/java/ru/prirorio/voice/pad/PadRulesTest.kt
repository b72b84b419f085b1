/*
 * Exercises the pad model through its public helpers. PadPropertiesCodec round-trips tempo,
 * settings and chords through Properties and refuses unknown or unread keys. PadChordText turns
 * typed chord names into PadChords. PadVoiceSchedule and PadMusic turn chord regions into note
 * events: notes shared by touching chords merge into one voice, and local notes follow trim and
 * speed. PadVoiceGain gives per-voice crossfade levels. PadAnalysisPlacement cuts recognized
 * chords around manual clips. Each test builds its inputs inline; only the triad settings are
 * shared.
 */
package ru.prirorio.voice.pad

import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.prirorio.voice.pad.ChordQuality.DIMINISHED
import ru.prirorio.voice.pad.ChordQuality.DOMINANT7
import ru.prirorio.voice.pad.ChordQuality.MAJOR
import ru.prirorio.voice.pad.ChordQuality.MAJOR7
import ru.prirorio.voice.pad.ChordQuality.MINOR
import ru.prirorio.voice.pad.ChordQuality.MINOR7
import ru.prirorio.voice.pad.ChordQuality.SUS4
import ru.prirorio.voice.project.StudioClip

/** The pad rules beneath the pad controls: stored records, typed chords, voices, crossfades and placement. */
class PadRulesTest {
    /**
     * Shared track settings that sound root, third and fifth of each chord.
     */
    private val triads = PadSettings(degrees = listOf(PadDegree(1), PadDegree(3), PadDegree(5)))

    @Test
    fun codecReadsBackWhatItWroteAndRejectsLeftovers() {
        val tempo = ProjectTempo(96, 250, 3, 8, listOf(true, false, true))
        val settings = PadSettings("MIST", listOf(PadDegree(1), PadDegree(9, -1)), 4, 0.5f)
        val chord = PadChord(10, MINOR7, listOf(PadLocalNote(70, 100, 900, 0.75f)), listOf(PadDegree(3, 1)), uncertain = true, anchored = true)
        // Each record is written under its own key prefix, so all three share one Properties.
        val properties = Properties().apply {
            PadPropertiesCodec.encodeTempo(this, "project.tempo", tempo)
            PadPropertiesCodec.encodeSettings(this, "track.0.pad", settings)
            PadPropertiesCodec.encodeChord(this, "clip.0.pad", chord)
        }
        PadPropertiesCodec.Decoder(properties).run {
            assertEquals(Triple(tempo, settings, chord), Triple(tempo("project.tempo"), settings("track.0.pad"), chord("clip.0.pad")))
            // A prefix with no keys reads as null rather than failing.
            assertNull(chord("clip.1.pad"))
            // Passes only because every stored key was read by one of the calls above.
            requireFullyDecoded()
        }
        // An unknown field, or a record nobody asks for, fails the load.
        properties.setProperty("clip.0.pad.colour", "red")
        // A key the chord record does not know fails as soon as that record is read.
        assertThrows(IllegalArgumentException::class.java) { PadPropertiesCodec.Decoder(properties).chord("clip.0.pad") }
        // The stray key is removed so the next check fails only for unread records.
        properties.remove("clip.0.pad.colour")
        // Only the tempo is read, which leaves the settings and chord keys unclaimed, and the
        // final check throws.
        assertThrows(IllegalArgumentException::class.java) { PadPropertiesCodec.Decoder(properties).apply { tempo("project.tempo") }.requireFullyDecoded() }
    }

    @Test
    fun typedChordsAreRootsWithQualitySuffixes() {
        // Commas, bars and runs of spaces all separate chords. Sharps and flats shift the root, so
        // F# is 6, Bb is 10 and Cb wraps to 11. A bare root is major.
        assertEquals(
            listOf(PadChord(9, MINOR), PadChord(6, MINOR7), PadChord(10, DOMINANT7), PadChord(0, SUS4), PadChord(11, DIMINISHED), PadChord(7, MAJOR7), PadChord(4)),
            PadChordText.parse(" Am, F#m7 | Bb7  Csus4 Cbdim Gmaj7 E", anchored = false),
        )
        // Without the argument, parsed chords come out anchored.
        assertEquals(true, PadChordText.parse("C")?.single()?.anchored)
        // One bad token spoils the whole text. Empty or separator-only text, a lowercase root, H
        // and an incomplete suffix like "maj" all give null; the input is the assertion message.
        listOf("", " , ", "Am X", "am", "H", "Cmaj").forEach { assertNull(it, PadChordText.parse(it)) }
    }

    @Test
    fun sharedNotesOfTouchingChordsSoundAsOneVoiceAndLocalNotesFollowTrimAndSpeed() {
        val events = PadVoiceSchedule.events(
            listOf(
                PadRegion(PadChord(5), 0, 2_000), // F3 A3 C4
                PadRegion(PadChord(9, MINOR), 2_000, 4_000), // A3 C4 E4
                // A local note at 1500 of the chord's own time, 500 trimmed away, at speed 2: 500 ms after the start.
                PadRegion(PadChord(0, localNotes = listOf(PadLocalNote(80, 1_500, 1_000, 0.5f))), 5_000, 7_000, trimStartMillis = 500, speed = 2f),
            ),
            triads,
        )
        // A3 (57) and C4 (60) belong to both touching chords, so each is a single event over
        // 0..4,000. The local note starts at (1,500 − 500) / 2 = 500 ms after 5,000 and lasts
        // 1,000 / 2 = 500 ms, so it spans 5,500..6,000.
        assertEquals(
            listOf(53 to 0L..2_000L, 57 to 0L..4_000L, 60 to 0L..4_000L, 64 to 2_000L..4_000L, 48 to 5_000L..7_000L, 52 to 5_000L..7_000L, 55 to 5_000L..7_000L, 80 to 5_500L..6_000L),
            events.map { it.midiNote to it.startMillis..it.endMillis },
        )
        // The track's octave and degrees, or the chord's own; every note stays in 24..108.
        assertEquals(listOf(69, 76), PadMusic.notes(PadChord(9, MINOR), PadSettings(baseOctave = 4)))
        // A at octave 5 is 81 and its third is 85. The root raised two octaves is 105. The ninth
        // raised two octaves would be 81 + 14 + 24 = 119, above 108, and comes back as 108. The
        // notes arrive in ascending order.
        assertEquals(listOf(85, 105, 108), PadMusic.notes(PadChord(9, MAJOR, degreesOverride = listOf(PadDegree(1, 2), PadDegree(3), PadDegree(9, 2))), PadSettings(baseOctave = 5)))
    }

    @Test
    fun crossfadedChordsHandOverTheirNotesAndKeepSharedOnesLevel() {
        val events = PadVoiceSchedule.events(
            listOf(
                PadRegion(PadChord(5), 0, 2_000, crossfades = listOf(PadCrossfade(1_500, 2_000, fadeIn = false))),
                PadRegion(PadChord(9, MINOR), 1_500, 3_500, crossfades = listOf(PadCrossfade(1_500, 2_000, fadeIn = true))),
            ),
            triads,
        ).associateBy { it.midiNote }
        // At 1 kHz a frame is a millisecond.
        fun gains(note: Int, vararg at: Long) = events.getValue(note).let { e -> at.map { PadVoiceGain(e.gainRegions, e.endMillis, 1_000).gainAt(it) } }
        // 1,750 is the middle of the 1,500..2,000 fade, hence 0.5, which shows the fade is linear.
        assertEquals(listOf(1f, 0.5f, 0f), gains(53, 1_000, 1_750, 2_500)) // F only: out, and no release after
        assertEquals(listOf(0f, 0.5f, 1f), gains(64, 1_500, 1_750, 3_000)) // A minor only: in
        assertEquals(listOf(1f, 1f, 1f), gains(60, 1_000, 1_750, 3_000)) // shared C: one voice, level
        // The shared C runs from the start of F to the end of A minor as one event.
        assertEquals(0L..3_500L, events.getValue(60).let { it.startMillis..it.endMillis })
    }

    @Test
    fun recognisedChordsAreCutAroundManualOnes() {
        fun anchor(at: Long, length: Long, root: Int) =
            StudioClip("a$at", "s$at", "pad", 0, length, at, pad = PadChord(root, anchored = true))
        // Anchors are passed out of time order; the result comes out sorted by start as (start,
        // length, chord).
        val placed = PadAnalysisPlacement.combine(
            listOf(RecognizedChord(0, 1_000, 9, true, false), RecognizedChord(1_000, 2_000, 7, false, true)),
            listOf(anchor(1_500, 1_000, 2), anchor(400, 200, 0)),
        )
        // The 400..600 anchor splits Am into 0..400 and 600..1,000. The D anchor at 1,500 cuts the
        // uncertain G down to 500 ms. The recognized flags map to quality MINOR and to uncertain.
        assertEquals(
            listOf(
                Triple(0L, 400L, PadChord(9, MINOR)), Triple(400L, 200L, PadChord(0, anchored = true)), Triple(600L, 400L, PadChord(9, MINOR)),
                Triple(1_000L, 500L, PadChord(7, uncertain = true)), Triple(1_500L, 1_000L, PadChord(2, anchored = true)),
            ),
            placed,
        )
        // Anchors covering 0..1,000 and 500..1,500 overlap, and combining them is refused.
        assertThrows(IllegalArgumentException::class.java) { PadAnalysisPlacement.combine(emptyList(), listOf(anchor(0, 1_000, 0), anchor(500, 1_000, 0))) }
    }
}
