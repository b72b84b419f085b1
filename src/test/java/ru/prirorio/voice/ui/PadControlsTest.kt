/*
 * Tests the pad controls on "Моя запись", seeded through StudioSession before the activity starts:
 * 8 s of four synthetic chords on a muted track "Гитара". Most tests open "Обработка" → "Pad", act
 * by taps, and read the pad tracks and their chord clips back from disk. seek moves the cursor by
 * tapping the ruler, with the panel closed and reopened around the tap. playedPeaks captures the
 * PCM written to the shadowed AudioTrack during playback, so it can check what was heard. The
 * fixed mdpi density makes 1 dp one pixel, which keeps ruler taps exact.
 */
package ru.prirorio.voice.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.ShortWritingAudioTrack
import ru.prirorio.voice.pad.ChordQuality
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.pad.PadDegree
import ru.prirorio.voice.pad.PadCommand
import ru.prirorio.voice.pad.PadLocalNote
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.StudioClip
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.writeMonoWav

/**
 * The pad controls ("Обработка" → "Pad") on MainActivity's screen, on "Моя запись" made before the
 * app starts: a muted track "Гитара" holding 8 s of Am, F, C, G (2 s each, three notes with
 * harmonics). At mdpi and 40 dp per second a tap on the ruler at x dp seeks to x / 40 s.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [ShortWritingAudioTrack::class])
class PadControlsTest {
    private val files get() = ApplicationProvider.getApplicationContext<Application>().filesDir
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // MIDI note numbers of the A minor, F, C and G triads.
            val chords = listOf(listOf(57, 60, 64), listOf(53, 57, 60), listOf(48, 52, 55), listOf(55, 59, 62))
            // 8 s at 48 kHz. i / 96 000 picks the chord, 2 s each.
            val guitar = ShortArray(8 * 48_000) { i ->
                chords[i / 96_000].sumOf { m -> (1..4).sumOf { h -> sin(2 * PI * 440 * 2.0.pow((m - 69) / 12.0) * h * i / 48_000) / h } }
                    .times(3_000).toInt().toShort()
            }
            // addTake puts the take on its own track. Renaming and muting that track gives the
            // "Гитара" that the tests look up by name.
            StudioSession(FileProjectRepository(File(files, "projects"))).apply {
                val take = addTake(writeMonoWav(File(files, "guitar.wav"), guitar), null, 8_000)
                renameTrack(take.trackId, "Гитара")
                setTrackMuted(take.trackId, true)
            }
        }
    }).around(app)

    private val vm get() = app.activity.recorderViewModel
    private fun saved() = FileProjectRepository(File(files, "projects")).loadAll().single()
    /**
     * Only tracks with a pad setting count, in track order.
     */
    private fun pads() = saved().let { project -> project.tracks.filter { it.pad != null }.sortedBy { it.order } }
    private fun chordsOf(trackId: String) = saved().clips.filter { it.trackId == trackId }.sortedBy { it.offsetMillis }
    /**
     * Start and length of a clip on the timeline, in ms.
     */
    private fun StudioClip.span() = offsetMillis to playbackDurationMillis

    private fun openPad() {
        app.waitUntil(20_000) { app.onAllNodesWithText("Моя запись").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Моя запись").performClick()
        app.onNodeWithText("Обработка").performClick()
        tap("Pad")
    }

    private fun tap(text: String) {
        app.onNodeWithText(text).performScrollTo().performClick()
        app.waitForIdle()
    }

    private fun tapInDialog(text: String) {
        // Limited to dialog nodes, so short labels such as "D", "+" or "3" do not match panel
        // controls with the same text.
        app.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        app.waitForIdle()
    }

    /** Closes the panel, taps the ruler at [millis] and opens the pad controls again. */
    private fun seek(millis: Long) {
        app.onNodeWithContentDescription("Закрыть").performClick()
        // At 40 dp per second, 1 dp is 25 ms. 4 000 ms is a tap at 160 dp, which is 160 px at
        // mdpi.
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset((millis / 25f).dp.toPx(), centerY)) }
        // The tap must land the cursor exactly on the asked millisecond.
        assertEquals(millis, vm.uiState.playbackPositionMillis)
        app.onNodeWithText("Обработка").performClick()
        tap("Pad")
    }

    /** Peaks of the speaker's stereo samples in each [ms] span while the timeline plays to its end. */
    private fun playedPeaks(vararg ms: IntRange): List<Int> {
        val bytes = ByteArrayOutputStream()
        // The listener runs on the audio thread, so writes to and reads of bytes are synchronized.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(bytes) { bytes.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        app.onNodeWithContentDescription("Воспроизвести").performClick()
        // The main looper is idled in 50 ms slices, so playback posts its end and isPlaying can
        // turn false.
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); !vm.uiState.isPlaying }
        ShadowAudioTrack.removeAudioDataListener(listener)
        val pcm = ByteBuffer.wrap(synchronized(bytes) { bytes.toByteArray() }).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // 48 frames per ms × 2 channels = 96 shorts per ms. For example, 100..1 900 scans indexes
        // 9 600 up to 182 400.
        return ms.map { span -> (span.first * 96 until span.last * 96).maxOf { abs(pcm.get(it).toInt()) } }
    }

    @Test
    fun chordsAtTheCursorMakePadTracksThatAreSavedAndHeard() {
        openPad()
        tap("A")
        tap("m")
        // No pad track yet: the chord makes one, a bar (2 s at 120 bpm) long at the cursor.
        tap("Добавить аккорд у курсора")
        assertEquals(listOf("Pad 1"), pads().map { it.name })
        chordsOf(pads()[0].id).single().let {
            // The root is the semitone count above C: tapping A gives 9, and D gives 2 in a later
            // test.
            assertEquals(PadChord(9, ChordQuality.MINOR, anchored = true), it.pad)
            assertEquals(0L to 2_000L, it.span())
        }
        // "+ Pad" makes an empty one, which takes the next chord.
        tap("+ Pad")
        seek(4_000)
        tap("Добавить аккорд у курсора")
        assertEquals(listOf("Pad 1", "Pad 2"), pads().map { it.name })
        assertEquals(listOf(4_000L to 2_000L), chordsOf(pads()[1].id).map { it.span() })
        assertEquals(PadChord(0, anchored = true), chordsOf(pads()[1].id).single().pad)
        // The muted guitar is not heard: the two chords are, each with a 1 s release after it.
        app.onNodeWithContentDescription("В начало").performClick()
        // 3 100 to 3 900 lies after the first chord's release ends at 3 s and before the second
        // chord at 4 s. It must be near silent, which also shows the muted guitar is not heard.
        val (first, gap, second) = playedPeaks(100..1_900, 3_100..3_900, 4_100..5_900)
        assertTrue("$first $gap $second", first > 1_000 && gap < 50 && second > 1_000)
    }

    @Test
    fun typedSequenceGoesAtTheCursorWithEachChordsLength() {
        openPad()
        tap("+ Pad")
        seek(1_000)
        // "X" is not a chord, so the add button is disabled.
        app.onNodeWithText("Последовательность аккордов").performScrollTo().performTextReplacement("Am X")
        app.onNodeWithText("Добавить у курсора").assertIsNotEnabled()
        app.onNodeWithText("Последовательность аккордов").performTextReplacement("Am F C G")
        app.onNodeWithText("Длительность каждого аккорда, сек").performTextReplacement("1.5")
        tap("Добавить у курсора")
        val chords = chordsOf(pads().single().id)
        // Chords of 1.5 s placed one after another from the 1 s cursor start at 1 000, 2 500, 4
        // 000 and 5 500.
        assertEquals(listOf(1_000L, 2_500L, 4_000L, 5_500L).map { it to 1_500L }, chords.map { it.span() })
        assertEquals(listOf("Am", "F", "C", "G"), chords.map { it.pad!!.label })
        assertTrue(chords.all { it.pad!!.anchored })
    }

    @Test
    fun changedChordIsApplied() {
        openPad()
        tap("Добавить аккорд у курсора")
        tap("Сменить аккорд")
        tapInDialog("D")
        tapInDialog("m7")
        tapInDialog("Применить")
        assertEquals(PadChord(2, ChordQuality.MINOR7, anchored = true), chordsOf(pads().single().id).single().pad)
        // The chord's label is shown with its start, 0.0 s.
        app.onNodeWithText("Dm7 · 0.0 с").assertExists()
    }

    @Test
    fun soundAndOctaveAreTheTracksAndAChordCanGoBackToItsComposition() {
        openPad()
        tap("Добавить аккорд у курсора")
        tap("Струнный")
        tap("C4")
        // The sound and the octave are stored on the track's pad setting, not on the chord.
        pads().single().pad!!.let { assertEquals("STRINGS" to 4, it.timbre to it.baseOctave) }
        // The chord's own composition: the track's 1 and 5, and 3.
        tap("Сменить аккорд")
        tapInDialog("Состав")
        tapInDialog("3")
        tapInDialog("Применить")
        val chord = { chordsOf(pads().single().id).single().pad!! }
        // The chord now carries its own degree list, 1, 3 and 5.
        assertEquals(listOf(1, 3, 5).map { PadDegree(it) }, chord().degreesOverride)
        tap("Сменить аккорд")
        tapInDialog("Состав")
        tapInDialog("Вернуть состав дорожки")
        tapInDialog("Применить")
        // Restoring the track's composition clears the override, so the chord follows the track
        // again.
        assertNull(chord().degreesOverride)
    }

    @Test
    fun localNoteSoundsFromTheCursorToTheChordsEnd() {
        openPad()
        tap("Добавить аккорд у курсора")
        // The cursor is at 1 s inside the chord that spans 0 to 2 s.
        seek(1_000)
        tap("Добавить ноту")
        app.onNodeWithText("Локальная нота").assertExists()
        tapInDialog("+")
        tapInDialog("+")
        // After two "+" taps the dialog shows D4, which is stored below as MIDI 62.
        app.onNodeWithText("D4").assertExists()
        tapInDialog("Добавить")
        // The note starts 1 000 ms into the chord and lasts 1 000 ms, up to the chord's end.
        assertEquals(listOf(PadLocalNote(62, 1_000, 1_000)), chordsOf(pads().single().id).single().pad!!.localNotes)
    }

    @Test
    fun guitarChordsAreRecognisedOntoANewPadTrackAndCanBeCancelled() {
        openPad()
        // Started and cancelled ("Отменить") in one turn of the main thread: a short take's analysis may end before a tap lands.
        app.runOnIdle {
            vm.padCommand(PadCommand.Analyze(saved().tracks.single { it.name == "Гитара" }.id, vm.uiState.metronomeBpm, null, null))
            assertTrue(vm.uiState.padBusy)
            vm.padCommand(PadCommand.CancelAnalysis)
            assertFalse(vm.uiState.padBusy)
        }
        // About 3 s of idling and sleep gives a cancelled analysis time to post any result. The
        // next check then shows it made no pad track.
        repeat(30) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        assertTrue(pads().isEmpty())

        tap("Создать Pad из аудиодорожки")
        tapInDialog("Распознать гитару")
        // The analysis runs off the main thread. Idling the looper lets its result arrive and
        // padBusy drop.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); !vm.uiState.padBusy }
        val chords = chordsOf(pads().single().id)
        assertEquals(listOf("Am", "F", "C", "G"), chords.map { it.pad!!.label })
        chords.forEachIndexed { i, chord ->
            assertTrue("$chord", abs(chord.offsetMillis - i * 2_000) <= 300 && abs(chord.offsetMillis + chord.playbackDurationMillis - i * 2_000 - 2_000) <= 300)
        }
        // The recognition also sets the project's tempo to 120 bpm, which matches a 2 s chord per
        // bar.
        assertEquals(120, saved().tempo?.bpm)
        app.onNodeWithText("Тональность: Am").assertExists()
    }
}
