package ru.prirorio.voice.pad

import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.prirorio.voice.magnitude

class PadSynthesizerTest {
    private val rate = 48_000

    @Test
    fun aMinorChordSoundsItsThreeNotesThenFadesOut() {
        val settings = PadSettings(degrees = listOf(PadDegree(1), PadDegree(3), PadDegree(5)), baseOctave = 3)
        val region = PadRegion(PadChord(root = 9, quality = ChordQuality.MINOR), 0L, 1_500L)
        val events = PadVoiceSchedule.events(listOf(region), settings)
        // Octave 3 puts A at 57.
        assertEquals(listOf(57, 60, 64), events.map { it.midiNote }) // A3 C4 E4

        val synth = PadSynthesizer(events, PadTimbre.WARM, rate)
        val stereo = FloatArray(3 * rate * 2) // 3 s: note, 1 s release, silence
        synth.addStereo(0L, stereo)
        val left = FloatArray(stereo.size / 2) { stereo[it * 2] }

        // Sustained part after the 450 ms attack: the chord tones stand well above the
        // neighbouring non-chord semitones.
        val sustain = left.copyOfRange(rate / 2, rate * 3 / 2)
        assertTrue(sqrt(sustain.sumOf { it.toDouble() * it } / sustain.size) > 0.01)
        val chordTones = listOf(220.0, 261.63, 329.63).map { magnitude(sustain, it) }
        // B3, D4 and F4, none of them in A minor.
        val others = listOf(246.94, 293.66, 349.23).map { magnitude(sustain, it) }
        assertTrue("chord $chordTones vs $others", chordTones.min() > 10 * others.max())

        // Release lasts tailMillis after the note ends, then the output is silent.
        val releaseEnd = ((1_500L + synth.tailMillis) * rate / 1_000).toInt()
        // 1.6..1.7 s, after the note has ended, the release still sounds.
        assertTrue(left.copyOfRange(rate * 16 / 10, rate * 17 / 10).any { it != 0f })
        assertTrue(left.copyOfRange(releaseEnd, left.size).all { it == 0f })
    }
}
