package ru.prirorio.voice.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.ShortWritingAudioTrack
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.writeMonoWav

/**
 * The timeline on MainActivity's screen, on a project "Таймлайн" written before the app starts:
 * a.wav (4 s, a tone for 2 s, then silence) on "Звук 1"; b.wav and c.wav (2 s tones) overlapping on
 * the muted "Звук 2" at 3 s and 4 s; clip.mp4 (2 s, silent audio) linked to its audio on "Звук 3".
 * At the default 40 dp per second a second is 40 dp; the magnet snaps to 500 ms beats. The screen is
 * 320 dp wide: at 400 dp the clip sheet's text field never lets Compose idle here.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h900dp-mdpi", shadows = [ShortWritingAudioTrack::class])
class TimelineScreenTest {
    private val files get() = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs before the activity starts, so MainActivity finds the project already
     * saved.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val dir = File(files, "recordings").apply { mkdirs() }
            // 48 samples per ms is 48 kHz mono. The tone is 440 Hz at amplitude 8_000, then zeros.
            fun wav(name: String, toneMillis: Int, millis: Int) = writeMonoWav(File(dir, name), ShortArray(millis * 48) {
                if (it < toneMillis * 48) (8_000 * sin(2 * PI * 440 * it / 48_000)).toInt().toShort() else 0
            })
            // The session writes to files/projects, the same directory saved() reads.
            StudioSession(FileProjectRepository(File(files, "projects"))).apply {
                createProject("Таймлайн")
                addTake(wav("a.wav", 2_000, 4_000), null, 4_000)
                val b = addTake(wav("b.wav", 2_000, 2_000), null, 2_000, offsetMillis = 3_000)
                setTrackMuted(b.trackId, true)
                // c.wav goes onto b's muted track at 4 s and overlaps b.wav (3-5 s) from 4 to 5 s.
                moveClipToTrack(addTake(wav("c.wav", 2_000, 2_000), null, 2_000).id, b.trackId, 4_000)
                // v.wav is silent. The audio of clip.mp4 gets a lane of its own.
                addTake(wav("v.wav", 0, 2_000), File(dir, "clip.mp4"), 2_000)
            }
        }
    }).around(app)

    private val vm get() = app.activity.recorderViewModel

    private fun openProject() {
        app.waitUntil(20_000) { app.onAllNodesWithText("Таймлайн").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Таймлайн").performClick()
        app.waitForIdle()
    }

    /**
     * Reads from disk each time, so the assertions see what was saved, not what is on screen.
     */
    private fun saved(): StudioProject = FileProjectRepository(File(files, "projects")).loadAll().first { it.name == "Таймлайн" }

    /** The audio clips of a file, in timeline order. */
    private fun StudioProject.clipsOf(file: String) = clips
        .filter { clip -> clip.mediaKind == ClipMediaKind.AUDIO && sources.first { it.id == clip.sourceId }.audioPath.endsWith(file) }
        .sortedBy { it.offsetMillis }

    /**
     * single() fails if the file's clip has been split or copied.
     */
    private fun clipOf(file: String) = saved().clipsOf(file).single()

    private fun trackOf(file: String) = clipOf(file).trackId

    /**
     * The screen is mdpi, so 1 dp is 1 px.
     */
    private fun Dp.px() = with(app.density) { toPx() }

    /** Left edge and width of a clip, in dp from the time origin (the ruler's left edge). */
    private fun span(name: String): Pair<Float, Float> {
        val ruler = app.onNodeWithTag("timeline-ruler").getUnclippedBoundsInRoot()
        val clip = app.onNodeWithContentDescription(name).getUnclippedBoundsInRoot()
        return (clip.left - ruler.left).value to (clip.right - clip.left).value
    }

    /** Runs [start] and returns the stereo samples the speaker got until playback stopped, or "Стоп" after [millis]. */
    private fun played(millis: Int? = null, start: () -> Unit): ShortArray {
        val bytes = java.io.ByteArrayOutputStream()
        // Every access to bytes takes its lock, since the listener and the wait below both use it.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(bytes) { bytes.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        start()
        app.waitUntil(20_000) {
            // The main looper is moved on 50 ms per poll, so playback's posted work runs.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // 48 kHz × 2 channels × 2 bytes is 192 bytes per ms.
            !vm.uiState.isPlaying || millis != null && synchronized(bytes) { bytes.size() } >= millis * 192
        }
        if (millis != null) app.onNodeWithContentDescription("Стоп").performClick()
        ShadowAudioTrack.removeAudioDataListener(listener)
        // Audio reaches the speaker as 16-bit little-endian samples.
        val buffer = ByteBuffer.wrap(synchronized(bytes) { bytes.toByteArray() }).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buffer.remaining()).also { buffer.get(it) }
    }

    /**
     * 96 samples per ms, 48 frames of two channels.
     */
    private fun ShortArray.peak(fromMillis: Int, toMillis: Int) = (fromMillis * 96 until toMillis * 96).maxOf { abs(this[it].toInt()) }

    @Test
    fun showsTracksClipsWaveformsRulerAndRecordingDraft() {
        openProject()
        app.onNodeWithText("Звук 1").assertExists()
        app.onNodeWithText("Звук 2").assertExists()
        assertEquals(2, app.onAllNodesWithText("Звук 3").fetchSemanticsNodes().size) // The video lane is named after its audio.
        // b.wav starts at 3 s, which is 120 dp, and lasts 2 s, which is 80 dp.
        assertEquals(120f to 80f, span("b.wav"))
        assertEquals(0f to 80f, span("clip.mp4"))
        // The project ends with c.wav at 4 + 2 = 6 s.
        app.onNodeWithText("0:00.0 / 0:06.0").assertExists()

        // The waveform of a.wav is drawn over its tone (0-2 s) and flat over its silence (2-4 s):
        // a row below the middle crosses peaks there and only the clip's colour here.
        val clip = app.onNodeWithContentDescription("a.wav").getUnclippedBoundsInRoot()
        fun inkAt(dp: Float): Boolean {
            val screen = app.activity.window.decorView
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            // The row is 70 % of the clip's height down, below the middle, where only peaks reach.
            val y = (clip.top.px() + (clip.bottom - clip.top).px() * 0.7f).toInt()
            // More than one colour across 10 dp means the waveform is drawn there.
            return (0 until 10.dp.px().toInt()).map { picture.getPixel((clip.left + dp.dp).px().toInt() + it, y) }.toSet().size > 1
        }
        // This waits until ink shows at 40 dp, which is 1 s, inside the tone.
        app.waitUntil(10_000) { inkAt(40f) }
        // 120 dp is 3 s, inside the silence.
        assertTrue(!inkAt(120f))

        // A recording in progress shows its draft on its lane, as long as it has run.
        app.runOnIdle {
            vm.uiState = vm.uiState.copy(
                recordingDraft = RecordingDraftUi(4_000, CaptureKind.AUDIO, audioTrackId = trackOf("a.wav")),
                durationMillis = 1_500,
            )
        }
        val ruler = app.onNodeWithTag("timeline-ruler").getUnclippedBoundsInRoot()
        val draft = app.onNodeWithTag("recording-draft").getUnclippedBoundsInRoot()
        // The draft starts at 4 s (160 dp), and its 1.5 s run is 60 dp.
        assertEquals(160f to 60f, (draft.left - ruler.left).value to (draft.right - draft.left).value)
        app.runOnIdle { vm.uiState = vm.uiState.copy(recordingDraft = null) } // Its sheet covers the lanes' foot.

        // Two fingers spread to twice their distance zoom in twice.
        app.onNodeWithTag("timeline").performTouchInput {
            val y = bottom - 40.dp.px()
            // The fingers go from 100 dp apart to 200 dp apart, 40 dp above the timeline's bottom.
            pinch(Offset(centerX - 50.dp.px(), y), Offset(centerX - 100.dp.px(), y), Offset(centerX + 50.dp.px(), y), Offset(centerX + 100.dp.px(), y))
        }
        // b.wav's 80 dp grows to 160 dp, within 2 dp.
        assertEquals(160f, span("b.wav").second, 2f)
    }

    @Test
    fun transportPlaysSeeksStopsAndPreviewsRawOrTheSelectedTake() {
        openProject()
        // The whole timeline (6 s): a.wav's tone for 2 s, then silence, as "Звук 2" is muted.
        val all = played { app.onNodeWithContentDescription("Воспроизвести").performClick() }
        // 6 s × 96 samples per ms.
        assertEquals(6_000 * 96, all.size)
        // The tone has amplitude 8_000. The 100 ms margins keep its edges out of both windows.
        assertTrue(all.peak(100, 1_900) > 4_000 && all.peak(2_100, 6_000) < 50)
        assertEquals(6_000L, vm.uiState.playbackPositionMillis)
        app.onNodeWithText("0:06.0 / 0:06.0").assertExists()
        app.onNodeWithContentDescription("В начало").performClick()
        assertEquals(0L, vm.uiState.playbackPositionMillis)

        // A tap on the ruler at 120 dp seeks to 3 s; unprocessed, the selected muted track is heard.
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset(120.dp.px(), centerY)) }
        // 120 dp at 40 dp per second is 3 s.
        assertEquals(3_000L, vm.uiState.playbackPositionMillis)
        app.onNodeWithText("Звук 2").performClick()
        app.onNodeWithContentDescription("С обработкой").performClick()
        assertEquals(false, vm.uiState.previewProcessed)
        val raw = played { app.onNodeWithContentDescription("Воспроизвести").performClick() }
        // From 3 s to the 6 s end.
        assertEquals(3_000 * 96, raw.size)
        // Samples 0.1-2.9 s here are timeline 3.1-5.9 s: b.wav and c.wav, heard although "Звук 2"
        // is muted.
        assertTrue(raw.peak(100, 2_900) > 4_000)
        // The meters show the last block heard: c.wav's tone on "Звук 2".
        assertTrue(vm.uiState.outputPeakDb > -20f && vm.uiState.trackPeakDb.getValue(trackOf("c.wav")) > -20f)
        // Stop returns to where that playback began.
        app.onNodeWithContentDescription("Стоп").performClick()
        assertEquals(3_000L, vm.uiState.playbackPositionMillis)

        // "Прослушать" plays the long-pressed take alone, from its start: 4 s of a.wav.
        app.onNodeWithContentDescription("a.wav").performTouchInput { longClick() }
        // Long-pressing opens the clip's sheet.
        val take = played { app.onNodeWithText("Прослушать").performClick() }
        assertEquals(4_000 * 96, take.size)
        assertTrue(take.peak(100, 1_900) > 4_000)
    }

    @Test
    fun clipsAreSelectedMovedTrimmedAndSplitByGesturesAndUndone() {
        openProject()
        app.onNodeWithContentDescription("a.wav").performClick()
        assertEquals(clipOf("a.wav").id, vm.uiState.selectedTake?.id)

        // A drag of 38 dp (950 ms) lands on the 1 s beat; undo puts the clip back.
        app.onNodeWithContentDescription("a.wav").performTouchInput { swipe(center, center + Offset(38.dp.px(), 0f), 300) }
        // 38 dp is 950 ms, 50 ms from the 1 s beat.
        assertEquals(1_000L, clipOf("a.wav").offsetMillis)
        app.onNodeWithContentDescription("Отменить последнее изменение").performClick()
        assertEquals(0L, clipOf("a.wav").offsetMillis)

        // Dragged one lane down, it moves onto "Звук 2" at the same time, overlapping b.wav.
        app.onNodeWithContentDescription("a.wav").performTouchInput { swipe(center, center + Offset(0f, TrackHeight.px()), 300) }
        // Dragging down by one lane's height is one lane.
        assertEquals(trackOf("b.wav"), trackOf("a.wav"))
        // a.wav (0-4 s) meets b.wav (3-5 s) from 3 to 4 s, and b.wav meets c.wav from 4 to 5 s.
        assertEquals(listOf(3_000L to 4_000L, 4_000L to 5_000L), saved().crossfades.map { it.startMillis to it.endMillis }.sortedBy { it.first })

        // The selected clip's handles trim its start (moving it) and its end.
        app.onNodeWithContentDescription("Начало клипа").performTouchInput { swipe(center, center + Offset(20.dp.px(), 0f), 300) }
        app.onNodeWithContentDescription("Конец клипа").performTouchInput { swipe(center, center - Offset(20.dp.px(), 0f), 300) }
        // 20 dp is 500 ms, itself a beat. The start trim moves the clip to 500 ms, and the end
        // trim takes 500 ms off the end.
        clipOf("a.wav").let { assertEquals(listOf(500L, 3_500L, 500L), listOf(it.trimStartMillis, it.trimEndMillis, it.offsetMillis)) }

        // Split at the playhead, put at 1.5 s by a tap on the ruler; undo joins the parts again.
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset(60.dp.px(), centerY)) }
        app.onNodeWithText("Разрезать").performClick()
        // The clip starts at 500 ms with trim 500, so 1.5 s on the timeline is source 1.5 s.
        assertEquals(listOf(500L to 1_500L, 1_500L to 3_500L), saved().clipsOf("a.wav").map { it.trimStartMillis to it.trimEndMillis })
        app.onNodeWithContentDescription("Отменить последнее изменение").performClick()
        assertEquals(500L to 3_500L, clipOf("a.wav").let { it.trimStartMillis to it.trimEndMillis })
    }

    @Test
    fun clipSheetDuplicatesSetsSpeedGainFadesCrossfadeAndLinksOrDeletes() {
        openProject()
        // b.wav's left part: c.wav lies over its right part.
        app.onNodeWithContentDescription("b.wav").performTouchInput { longClick(percentOffset(0.25f, 0.5f)) }
        // At half speed b.wav spans 3-7 s, still overlapping c.wav.
        app.onNodeWithText("Скорость", substring = true).performClick()
        // The slider takes the speed as a fraction.
        app.onNodeWithContentDescription("Скорость").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The gain is saved on the clip's track, not on the clip.
        app.onNodeWithContentDescription("Громкость").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        app.onNodeWithContentDescription("Затухание").performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        app.onNodeWithContentDescription("Затухание: Выпуклая").performScrollTo().performClick()
        app.onNodeWithContentDescription("Кроссфейд: Резкая S").performScrollTo().performClick()
        // The copy goes right after b.wav's new end, at 7 s.
        app.onNodeWithText("Дублировать").performScrollTo().performClick()
        app.onNodeWithText("Готово").performClick()
        assertEquals(null, vm.uiState.errorMessage)
        val project = saved()
        // The clips are sorted by offset, so b.wav (3 s) comes before its copy (7 s).
        val (b, copy) = project.clipsOf("b.wav")
        assertEquals(listOf(0.5f, 150L, 7_000L), listOf(b.speed, b.fadeOutMillis, copy.offsetMillis))
        assertEquals(FadeCurve.CONVEX, b.fadeOutCurve)
        assertEquals(2f, project.tracks.first { it.id == b.trackId }.gain)
        // Only b.wav (3-7 s) and c.wav (4-6 s) overlap; the copy at 7 s touches nothing.
        assertEquals(FadeCurve.SHARP_S, project.crossfades.single().curve)

        // The video clip is unlinked from its audio and linked again, then deleted with its audio.
        app.onNodeWithContentDescription("clip.mp4").performTouchInput { longClick() }
        app.onNodeWithText("Отвязать").performClick()
        // v.wav is clip.mp4's audio.
        assertEquals(null, clipOf("v.wav").linkGroupId)
        app.onNodeWithText("Связать").performClick()
        assertTrue(clipOf("v.wav").linkGroupId != null)
        app.onNodeWithText("Удалить").performClick()
        app.onNodeWithText("Аудио тоже удалить?").assertExists()
        app.onNodeWithText("Видео и аудио").performClick()
        assertTrue(saved().clips.none { clip -> saved().sources.first { it.id == clip.sourceId }.audioPath.endsWith("v.wav") })
    }

    @Test
    fun clipSheetSetsTheRegionTheClipPlaysAndItsNote() {
        openProject()
        app.onNodeWithContentDescription("a.wav").performTouchInput { longClick() }
        app.onNodeWithContentDescription("Начало области").performSemanticsAction(SemanticsActions.SetProgress) { it(1_000f) }
        app.onNodeWithContentDescription("Конец области").performSemanticsAction(SemanticsActions.SetProgress) { it(3_000f) }
        app.onNodeWithText("Заметка").performTextInput("Второй дубль")
        app.onNodeWithText("Сохранить").performClick()
        app.onNodeWithText("Готово").performClick()
        // The clip keeps its place and plays 1-3 s of its source; its note is saved and shown on it.
        clipOf("a.wav").let { assertEquals(listOf(1_000L, 3_000L, 0L), listOf(it.trimStartMillis, it.trimEndMillis, it.offsetMillis)) }
        assertEquals("Второй дубль", clipOf("a.wav").note)
        app.onNodeWithText("Второй дубль").assertIsDisplayed()
    }

    @Test
    fun redoPutsBackWhatUndoTookUntilTheNextEdit() {
        openProject()
        val redo = app.onNodeWithContentDescription("Повторить отменённое изменение")
        val drag = { app.onNodeWithContentDescription("a.wav").performTouchInput { swipe(center, center + Offset(38.dp.px(), 0f), 300) } }
        drag()
        // A fresh edit leaves nothing to redo.
        redo.assertIsNotEnabled()
        app.onNodeWithContentDescription("Отменить последнее изменение").performClick()
        assertEquals(0L, clipOf("a.wav").offsetMillis)
        redo.performClick()
        assertEquals(1_000L, clipOf("a.wav").offsetMillis)
        // The one undone edit has been redone.
        redo.assertIsNotEnabled()
        app.onNodeWithContentDescription("Отменить последнее изменение").performClick()
        redo.assertIsEnabled()
        drag()
        // A new edit drops what undo had taken.
        redo.assertIsNotEnabled()
    }

    @Test
    fun loopPlaysOnFromTheSelectedClipsStart() {
        openProject()
        app.onNodeWithContentDescription("b.wav").performClick() // 3-5 s on the muted "Звук 2"
        app.onNodeWithContentDescription("Повтор клипа").performClick()
        // Past the 6 s timeline it goes on from 3 s, not from 0, where a.wav's tone is.
        val heard = played(10_000) { app.onNodeWithContentDescription("Воспроизвести").performClick() }
        // The tone is heard once, at 0-2 s. After 6 s, playback runs 3-6 s and then 3-4 s again,
        // all on the muted track, so it stays silent.
        assertTrue(heard.size >= 10_000 * 96 && heard.peak(100, 1_900) > 4_000 && heard.peak(2_100, heard.size / 96) < 50)
    }
}
