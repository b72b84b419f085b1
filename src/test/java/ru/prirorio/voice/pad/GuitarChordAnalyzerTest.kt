/*
 * Checks chord recognition against a synthetic 9 s, 48 kHz mono WAV whose chord changes fall at
 * known times. The lazy take is built once per test instance: the PCM is written to a temporary
 * file behind a WAV header, then wrapped in a StudioTake whose trim and offset move source time
 * onto the timeline. Both tests run GuitarChordAnalyzer on that take. The first reads the
 * recognized progression, the detected key and the final progress value. The second adds a manual
 * anchor and checks how it splits the chords around it.
 */
package ru.prirorio.voice.pad

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.prirorio.voice.capture.WavHeader
import ru.prirorio.voice.project.StudioTake

class GuitarChordAnalyzerTest {
    /** 9 s at 48 kHz: 1 s of E major (trimmed away), then Am, F, C, G for 2 s each, three notes with harmonics. */
    private val take: StudioTake by lazy {
        val chords = listOf(listOf(52, 56, 59), listOf(57, 60, 64), listOf(53, 57, 60), listOf(48, 52, 55), listOf(55, 59, 62))
        // 9 s × 48,000 frames × 2 bytes per 16-bit mono sample gives 864,000 bytes, written
        // little-endian as WAV expects.
        val pcm = ByteBuffer.allocate(9 * 48_000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 9 * 48_000) {
            val t = i / 48_000.0
            // The first 48,000 samples pick index 0, E major. After that, each 96,000 samples (2
            // s) step one chord on: sample 336,000 gives 1 + 288,000 / 96,000 = 4, which is G, and
            // G holds to the end.
            val notes = chords[if (i < 48_000) 0 else 1 + (i - 48_000) / 96_000]
            // Each note is the MIDI-to-hertz formula with A4 = 69 = 440 Hz, plus four harmonics at
            // 1/h amplitude. The peak is at most 3 × (1 + 1/2 + 1/3 + 1/4) ≈ 6.25, so ×3,000 stays
            // under the 16-bit limit.
            val v = notes.sumOf { m ->
                val hz = 440.0 * 2.0.pow((m - 69) / 12.0)
                (1..4).sumOf { h -> sin(2 * PI * hz * h * t) / h }
            }
            pcm.putShort((v * 3_000).toInt().toShort())
        }
        val file = File.createTempFile("chords", ".wav").apply { deleteOnExit() }
        file.writeBytes(WavHeader.create(pcm.capacity().toLong(), 48_000, 1, 16) + pcm.array())
        // Trimming the first 1,000 ms drops the E major second. The 500 ms offset then puts source
        // 1,000 ms at timeline 500 ms, so Am lands on 500..2,500 and G on 6,500..8,500.
        StudioTake("t", file.path, null, 9_000, trimStartMillis = 1_000, trimEndMillis = 9_000, createdAtEpochMillis = 0, offsetMillis = 500)
    }

    /**
     * Root and minor flag are compared as one pair. Both chord edges may miss by up to 300 ms.
     */
    private fun assertChord(chord: RecognizedChord, start: Long, end: Long, root: Int, minor: Boolean) {
        assertEquals(root to minor, chord.root to chord.minor)
        assertTrue("$chord", abs(chord.startMillis - start) <= 300 && abs(chord.endMillis - end) <= 300)
    }

    @Test
    fun recognizesProgressionOnTheTimelineAndItsKey() {
        var last = 0f
        // The progress callback keeps only its latest value, which must end at 1.
        val result = GuitarChordAnalyzer().analyze(listOf(take), progress = { last = it })
        assertEquals(4, result.chords.size)
        // Roots are pitch classes with C = 0, so A, F, C, G read 9, 5, 0, 7. Chord i spans 500 +
        // 2,000·i ms for 2 s.
        listOf(9 to true, 5 to false, 0 to false, 7 to false).forEachIndexed { i, (root, minor) ->
            assertChord(result.chords[i], 500L + i * 2_000, 2_500L + i * 2_000, root, minor)
        }
        assertTrue(result.chords.none { it.uncertain })
        assertEquals("Am", result.keyLabel)
        assertEquals(1f, last)
    }

    @Test
    fun anchorHoldsItsChordFromItsTimeToTheNextChange() {
        // The anchor is root 2 (D), minor, at 3,050 ms, which falls inside the recognized F
        // (2,500..4,500).
        val chords = GuitarChordAnalyzer().analyze(listOf(take), anchors = listOf(ChordAnchor(3_050, 2, true))).chords
        // Dm at 3050 ms replaces the rest of the recognized F, which keeps 2500..3050.
        assertEquals(5, chords.size)
        // The anchored chord starts exactly at the anchor time and is not marked uncertain. Its
        // end is taken from the result, so only the start is held exact here.
        assertEquals(RecognizedChord(3_050, chords[2].endMillis, 2, true, false), chords[2])
        assertChord(chords[1], 2_500, 3_050, 5, false)
        assertChord(chords[2], 3_050, 4_500, 2, true)
        assertChord(chords[3], 4_500, 6_500, 0, false)
    }
}
