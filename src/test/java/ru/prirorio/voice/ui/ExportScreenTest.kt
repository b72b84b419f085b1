/*
 * Runs the export panel's jobs on three projects written to disk before MainActivity starts, and
 * checks the files those jobs leave in the exports folder. The outer rule saves the projects, then
 * the app rule launches the activity, so the project list can show them. Each test opens a project
 * by name, taps export controls, and polls the view model until both busy flags drop. It then
 * reads the one file in exports. takeExportedMiddle deletes that file, so a loop can export again
 * and still expect exactly one file.
 */
package ru.prirorio.voice.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

/** The export panel's jobs, run on projects saved before the app starts. */
@RunWith(AppTestRunner::class)
class ExportScreenTest {
    /**
     * A getter, so the directory is read from the application context each time rather than fixed
     * when the test object is built.
     */
    private val files: File get() = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
    private val exports get() = File(files, "exports")

    /** DC clips: "Голос" at 8192, "Гитара" at 4096 (1 s each); ten minutes of "Голос"; a muted "Голос". */
    private val projects = object : ExternalResource() {
        override fun before() {
            // 48 000 samples of one level make 1 s of steady signal, so any sample in the middle
            // of a mix is an exact sum of the levels.
            fun wav(name: String, level: Short) = writeMonoWav(File(files, "$name.wav"), ShortArray(48_000) { level }).path
            // The id and the name of the track are the same string, so every take built with
            // "Голос" lands on one track, and the muted flag mutes that whole track.
            fun take(id: String, track: String, audio: String, offset: Long = 0L, muted: Boolean = false) = StudioTake(
                id, audio, null, 1_000L, 0L, 1_000L, 1L, offset, sourceId = audio, trackId = track, trackName = track, trackMuted = muted,
            )
            // Mixed at centre pan, 8192 and 4096 sum to 12 288, the value the mixdown tests
            // expect.
            val (loud, soft) = wav("loud", 8192) to wav("soft", 4096)
            val repository = FileProjectRepository(File(files, "projects"))
            repository.save(StudioProject("short", "Короткий", 3L, listOf(take("voice", "Голос", loud), take("guitar", "Гитара", soft))))
            // 600 takes, each 1 s long and placed 1 s after the one before, make a ten-minute
            // timeline. An export of it runs long enough for the cancel button to be tapped while
            // partial files exist.
            repository.save(StudioProject("long", "Длинный", 2L, List(600) { take("long-$it", "Голос", loud, it * 1_000L) }))
            repository.save(StudioProject("muted", "Тихий", 1L, listOf(take("quiet", "Голос", loud, muted = true))))
        }
    }
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * The chain's order matters: projects is outer, so its before() finishes before the activity
     * is created.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(projects).around(app)

    /**
     * A getter, so each poll inside waitUntil sees the view model's current uiState.
     */
    private val state get() = app.activity.recorderViewModel.uiState

    private fun openExportPanel(project: String) {
        app.waitUntil(20_000) { app.onAllNodesWithText(project).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText(project).performClick()
        app.onNodeWithContentDescription("Экспорт").performClick()
    }

    /** Panel controls may lie below the sheet's fold. */
    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun awaitExportEnd() {
        // Without this, the flags could still read false from before the export began, and the
        // wait below would return at once.
        app.waitForIdle() // the click reaches the view model
        app.waitUntil(20_000) { !state.isExporting && !state.isRenderingTimeline }
    }

    /** The left and right samples in the middle of the single WAV in exports, which is then removed. */
    private fun takeExportedMiddle(): List<Int> {
        val wav = exports.listFiles()!!.single()
        val (channels, samples) = readWav(wav)
        // Two channels and 96 000 interleaved samples is 48 000 frames. Indexes 48 000 and 48 001
        // are the left and right samples of frame 24 000, which is 0.5 s in.
        assertEquals(2 to 96_000, channels to samples.size)
        wav.delete()
        return listOf(samples[48_000].toInt(), samples[48_001].toInt())
    }

    @Test
    fun savesCheckedTracksAsWavAndSharesIt() {
        openExportPanel("Короткий")
        // After this tap the export holds only the voice, as the assertion of 8192 on both sides
        // shows.
        tap("Гитара")
        tap("Сохранить WAV")
        awaitExportEnd()
        val wav = exports.listFiles()!!.single()
        // The share goes out as a chooser. The intent to send sits inside it as EXTRA_INTENT, and
        // its stream URI must end with the exported file's name.
        val chooser = shadowOf(app.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("audio/wav", send.type)
        assertEquals(wav.name, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        // Only "Голос" is heard: 8192 on both sides at centre pan.
        assertEquals(listOf(8192, 8192), takeExportedMiddle())
        app.onNodeWithText("Экспорт завершён").assertExists()
        app.onNodeWithText("Хорошо").performClick()
        // Dismissing the dialog with "Хорошо" also clears the message in the view model, not only
        // on screen.
        assertNull(state.exportSuccessMessage)
        app.onNodeWithText("Экспорт завершён").assertDoesNotExist()
    }

    @Test
    fun cancellingAnExportOrARenderDeletesItsPartialFiles() {
        openExportPanel("Длинный")
        for (action in listOf("Сохранить WAV", "Рендер всего таймлайна")) {
            tap(action)
            // A .pcm file in exports shows the job is under way, so the cancel lands mid-export
            // and not after it ends.
            app.waitUntil(20_000) { exports.list().orEmpty().any { it.endsWith(".pcm") } }
            app.onNodeWithText("Отменить").performClick()
            awaitExportEnd()
            // Both the partial .pcm and any WAV must be gone after a cancel. The folder itself
            // must still exist, or list() returns null.
            assertEquals(emptyList<String>(), exports.list()!!.toList())
            assertNull(state.exportSuccessMessage)
        }
    }

    @Test
    fun rendersTimelineAndMixdownWithEveryTrack() {
        openExportPanel("Короткий")
        for (action in listOf("Рендер всего таймлайна", "Сведение всех дорожек")) {
            tap(action)
            awaitExportEnd()
            // 8192 + 4096 on both sides.
            assertEquals(listOf(12288, 12288), takeExportedMiddle())
            // The success dialog is closed before the next action in the loop.
            app.onNodeWithText("Хорошо").performClick()
        }
    }

    @Test
    fun exportWithNoVisibleMaterialIsRefused() {
        openExportPanel("Тихий")
        tap("Сохранить WAV")
        awaitExportEnd()
        app.onNodeWithText("В проекте нет видимого материала").assertExists()
        assertTrue(exports.list().orEmpty().isEmpty())
    }

    /** The single WAV in exports, from its first byte, with its channels, rate, bits and data size. */
    private fun exportedWav(channels: Int, rate: Int, bits: Int, dataBytes: IntRange): ByteBuffer {
        // Offsets 22, 24, 34 and 40 are the channel count, sample rate, bits per sample and data
        // size of the canonical 44-byte WAV header.
        val wav = ByteBuffer.wrap(exports.listFiles()!!.single().readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(channels, rate, bits), listOf(wav.getShort(22).toInt(), wav.getInt(24), wav.getShort(34).toInt()))
        // The data size must also equal the file length minus 44, so the header has no extra
        // chunks.
        assertTrue(wav.getInt(40) in dataBytes && wav.getInt(40) == wav.capacity() - 44)
        return wav
    }

    @Test
    fun wavIsWrittenAs24BitPcmWhenChosen() {
        openExportPanel("Короткий")
        tap("24 бит")
        tap("Сведение всех дорожек")
        awaitExportEnd()
        // 48 000 frames × 2 channels × 3 bytes = 288 000 data bytes.
        val wav = exportedWav(2, 48_000, 24, 48_000 * 6..48_000 * 6)
        // 8192 + 4096 of 32768 is 0.375 of 24-bit full scale, on both sides.
        val at = 44 + 24_000 * 6
        // The low two bytes are masked and the top byte is not, so the 24-bit little-endian value
        // keeps its sign.
        val sides = listOf(at, at + 3).map { (wav.get(it).toInt() and 0xff) or (wav.get(it + 1).toInt() and 0xff shl 8) or (wav.get(it + 2).toInt() shl 16) }
        // 0.375 × 2^23 = 3 145 728.
        assertEquals(listOf(3_145_728, 3_145_728), sides)
    }

    @Test
    fun wavIsResampledTo44kHzWhenChosen() {
        openExportPanel("Короткий")
        tap("44,1 кГц")
        tap("Сведение всех дорожек")
        awaitExportEnd()
        // One second is about 44 100 frames now, each of the same 12288 on both sides.
        exportedWav(2, 44_100, 16, 44_000 * 4..44_200 * 4)
        // Interleaved indexes 44 100 and 44 101 are frame 22 050, about 0.5 s in.
        assertEquals(listOf(12_288, 12_288), readWav(exports.listFiles()!!.single()).second.slice(44_100..44_101).map { it.toInt() })
    }
}
