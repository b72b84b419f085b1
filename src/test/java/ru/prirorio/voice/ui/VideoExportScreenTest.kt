/*
 * Drives export of the "Клип" and "Длинный" projects through MainActivity's UI and checks the
 * rendered audio, the Media3 composition built from the saved project, and the files left behind.
 * The rule chain writes the recordings and projects to disk before the activity launches. Each
 * test opens a project's export panel and taps through the UI. It then polls the view model's
 * uiState with the main looper advanced, and reloads the project from disk to compare what was
 * persisted. On API 28 the storage permission request is answered by hand; the export runs until
 * Media3's muxer rejects the dummy MP4s.
 */
package ru.prirorio.voice.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.media3.effect.Brightness
import androidx.media3.transformer.Composition
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.export.AacFramePaddingAudioProcessor
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.export.ExportSourceProfile
import ru.prirorio.voice.export.FitVisualToCanvasEffect
import ru.prirorio.voice.export.LoudnessAnalyzer
import ru.prirorio.voice.export.LoudnessProfile
import ru.prirorio.voice.export.ProjectCompositionFactory
import ru.prirorio.voice.export.ProjectExportSelection
import ru.prirorio.voice.export.ProjectVideoCompositorSettings
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

/**
 * MP4 export and the finalization workspace on MainActivity's screen. Saved before the app starts,
 * "Клип": clip.mp4 (AVC 720×1280, its audio a 997 Hz tone) and second.mp4 (HEVC 1080×1920, silent)
 * from 0 to 2 s, "Музыка" (8192) from 2 to 4 s; "Длинный": ten minutes of "Музыка". Media3 has no
 * OpenGL or codecs here: the dummy MP4s end the transformer at its muxer and the preview at parsing.
 */
@RunWith(AppTestRunner::class)
class VideoExportScreenTest {
    /**
     * A getter, so each use reads the application's filesDir afresh rather than capturing it at
     * construction.
     */
    private val files get() = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
    /**
     * Not annotated as a rule itself: it runs only inside the chain below, after the setup
     * resource.
     */
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule runs before() first, so the recordings and projects exist before around(app)
     * launches MainActivity and it loads them.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val dir = File(files, "recordings").apply { mkdirs() }
            // Each dummy video is 64 zero bytes, registered with ShadowMediaExtractor as one video
            // track of the given MIME type and size, with no sample data.
            fun video(name: String, mime: String, width: Int, height: Int) = File(dir, name).apply {
                writeBytes(ByteArray(64))
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(mime, width, height), ByteArray(0))
            }
            // A constant 8 192 level for 96 000 samples, which is 2 000 ms at the 48 000 rate the
            // tone formula below uses.
            val music = writeMonoWav(File(dir, "music.wav"), ShortArray(96_000) { 8_192 })
            StudioSession(FileProjectRepository(File(files, "projects"))).apply {
                createProject("Клип")
                renameTrack(addTake(music, null, 2_000, offsetMillis = 2_000).trackId, "Музыка")
                // 3 277 is about a tenth of full scale 32 768, so the tone peaks near 3 277, which
                // is what the "> 3 000" check relies on.
                val tone = ShortArray(96_000) { (3_277 * sin(2 * PI * 997 * it / 48_000)).toInt().toShort() }
                addTake(writeMonoWav(File(dir, "tone.wav"), tone), video("clip.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), 2_000)
                addTake(writeMonoWav(File(dir, "silence.wav"), ShortArray(96_000)), video("second.mp4", MediaFormat.MIMETYPE_VIDEO_HEVC, 1080, 1920), 2_000)
            }
            // Six hundred 1 000 ms takes of music.wav, the i-th at i × 1 000, all on the "music"
            // track, give the ten-minute "Длинный".
            val long = List(600) { StudioTake("m$it", music.path, null, 1_000L, 0L, 1_000L, 1L, it * 1_000L, sourceId = "music", trackId = "music", trackName = "Музыка") }
            FileProjectRepository(File(files, "projects")).save(StudioProject("long", "Длинный", 1L, long))
        }
    }).around(app)

    private val vm get() = app.activity.recorderViewModel
    private val exportAudio get() = File(app.activity.cacheDir, "export-audio")
    private val exports get() = File(files, "exports")

    /**
     * Reloads from disk on every call, so assertions see what the screen persisted, not the
     * in-memory session.
     */
    private fun saved(): StudioProject = FileProjectRepository(File(files, "projects")).loadAll().first { it.name == "Клип" }

    /**
     * The project list fills in after launch, so it waits up to 20 s for the name before opening
     * the project and its export panel.
     */
    private fun openExportPanel(project: String) {
        app.waitUntil(20_000) { app.onAllNodesWithText(project).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText(project).performClick()
        app.onNodeWithContentDescription("Экспорт").performClick()
    }

    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Every poll advances the main looper by 20 ms and runs what became due, so delayed posts such
     * as progress updates and completion can fire while waiting.
     */
    private fun until(condition: () -> Boolean) {
        app.waitForIdle()
        app.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            condition()
        }
    }

    /** On API 28 [action] asks for the storage permission first; the answer is given as [granted]. */
    @Suppress("DEPRECATION") // the answer comes the way Android gives it
    private fun onApi28(granted: Boolean, action: () -> Unit) {
        // Build.VERSION.SDK_INT is faked to 28 only while the action runs; finally sets it to 35
        // whether or not the action throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try { action() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        // The export must not have started yet: the only request is WRITE_EXTERNAL_STORAGE, and
        // the result is delivered on the UI thread as Android would.
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertFalse(vm.uiState.isExporting)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        app.runOnUiThread { app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer)) }
    }

    /** The stereo samples of the single mixed audio file the export rendered. */
    private fun renderedAudio(): ShortArray = readWav(exportAudio.listFiles()!!.single()).let { (channels, samples) ->
        assertEquals(2, channels)
        samples
    }

    /**
     * The last sequence is the mixed audio, so it is dropped; for each clip sequence the classes
     * of its first item's video effects are listed in order.
     */
    private fun Composition.videoEffects() = sequences.dropLast(1).map { sequence -> sequence.editedMediaItems.first().effects.videoEffects.map { it::class } }

    @Test
    fun exportsTheCheckedTracksAsAnMp4AfterTheStoragePermission() {
        openExportPanel("Клип")
        tap("Музыка")
        onApi28(granted = true) { tap("Видео в галерею") }
        until { !vm.uiState.isExporting }
        // Without "Музыка" the audio ends with the clips, at 2 s: the tone, the same on both sides.
        val audio = renderedAudio()
        // 2 s × 48 000 frames × 2 channels = 192 000 samples; the "Музыка" take from 2 to 4 s
        // would have doubled it.
        assertEquals(192_000, audio.size)
        // The tone alone peaks above 3 000, the silent clip adds nothing, both channels match
        // sample for sample, and a sine averages near 0.
        assertTrue(audio.max() > 3_000 && (0 until 96_000).all { audio[2 * it] == audio[2 * it + 1] } && abs(audio.average()) < 50)
        // The profile counts one AVC and one HEVC input, and its largest size is second.mp4's 1080
        // × 1920.
        assertEquals(ExportSourceProfile(avcInputs = 1, hevcInputs = 1, maxWidth = 1080, maxHeight = 1920), vm.exportSourceProfile)
        // The composition of that selection: two layers fitted to the canvas and placed by the
        // compositor, over the rendered audio padded to whole AAC frames.
        val selection = ProjectExportSelection.snapshot(saved(), saved().tracks.filter { it.name != "Музыка" }.map { it.id }.toSet())
        val composition = ProjectCompositionFactory().create(selection, exportAudio.listFiles()!!.single().path)
        // Sequences come in clip order, with the rendered audio file last.
        assertEquals(listOf("clip.mp4", "second.mp4", exportAudio.list()!!.single()), composition.sequences.map { it.editedMediaItems.single().mediaItem.localConfiguration!!.uri.lastPathSegment })
        assertEquals(List(2) { listOf(FitVisualToCanvasEffect::class) }, composition.videoEffects())
        assertTrue(composition.videoCompositorSettings is ProjectVideoCompositorSettings)
        val mixed = composition.sequences.last().editedMediaItems.single()
        assertTrue(mixed.removeVideo && mixed.effects.audioProcessors.single() is AacFramePaddingAudioProcessor)
        // Media3's muxer fails here: its message, no MP4 left, nothing published.
        app.onNodeWithText("Не удалось собрать MP4. Исходные записи не изменены.").assertExists()
        // exports must exist but be empty.
        assertEquals(emptyList<String>(), exports.list()!!.toList())
        assertEquals(null, vm.uiState.exportSuccessMessage)
    }

    @Test
    fun cancellingTheAudioOfAVideoExportLeavesNothing() {
        openExportPanel("Длинный")
        tap("Видео в галерею")
        // A tenth of the ten minutes is 4 % of the export: the audio fills its first 40 %.
        until { exportAudio.listFiles().orEmpty().any { it.name.endsWith(".pcm") && it.length() > 11_520_000L } }
        assertEquals("Подготовка звука для MP4", vm.uiState.exportPhase)
        assertTrue(vm.uiState.exportProgressPercent!! in 2..5)
        app.onNodeWithText("Отменить").performClick()
        until { !vm.uiState.isExporting }
        // Cancelling deletes the partial PCM as well, and neither an error nor a success message
        // is set.
        assertEquals(emptyList<String>(), exportAudio.list()!!.toList())
        assertEquals(null to null, vm.uiState.errorMessage to vm.uiState.exportSuccessMessage)
        app.onNodeWithText("Экспорт проекта").assertDoesNotExist()
    }

    @Test
    fun finalizationWorkspaceAnalysesSavesPreviewsAndExports() {
        openExportPanel("Клип")
        tap("Финализация")
        until { vm.uiState.finalizationAnalysisPhase == null && vm.uiState.finalizationIntegratedLufs != null }
        // The figures of the mix before the gain, which the social profile brings to -14 LUFS.
        val state = vm.uiState
        // Locale.ROOT keeps the decimal point a dot whatever the JVM's default locale is.
        app.onNodeWithText("Интегральная громкость: %.1f LUFS".format(java.util.Locale.ROOT, state.finalizationIntegratedLufs)).assertExists()
        app.onNodeWithText("Истинный пик: %.1f dBTP".format(java.util.Locale.ROOT, state.finalizationTruePeakDbtp)).assertExists()
        app.onNodeWithText("Предлагаемое усиление: %+.1f дБ".format(java.util.Locale.ROOT, state.finalizationSuggestedGainDb)).assertExists()
        assertEquals(-14f, state.finalizationIntegratedLufs!! + state.finalizationSuggestedGainDb!!, 0.01f)
        val (_, preview) = readWav(File(app.activity.cacheDir, "finalization").listFiles()!!.single())
        // The preview WAV is already gained: its samples, scaled to −1..1, measure −14 LUFS within
        // 0.1.
        val measured = LoudnessAnalyzer().accumulator().apply { add(FloatArray(preview.size) { preview[it] / 32768f }) }.integratedLufs()
        assertEquals(-14f, measured, 0.1f)
        // 96 samples per millisecond is 48 kHz stereo, so the preview covers the project's whole 4
        // 000 ms.
        assertEquals(4_000 * 96, preview.size)

        // Settings: a frame off each end, the audio 10 ms later, no automatic level, brighter.
        tap("+ кадр")
        tap("Конец −")
        app.onAllNodesWithText("+")[1].performScrollTo().performClick()
        tap("Без автоуровня")
        // The first node with a SetProgress action is the brightness slider, set to 0.5.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until { vm.uiState.finalizationAnalysisPhase == null }
        // Start 33 ms and end 3 966 ms leave 3 966 − 33 = 3 933 ms, the length the timer, the
        // audio duration and the rendered sample count below all show.
        assertEquals(ExportFinalizationSettings(33L, 3_966L, 10L, 0.5f, 1f, 1f, LoudnessProfile.PRESERVE), saved().exportFinalization)
        // With automatic level off, the profile is PRESERVE and the suggested gain is 0.
        app.onNodeWithText("Предлагаемое усиление: +0.0 дБ").assertExists()
        app.onNodeWithText("0:00.000 / 0:03.933").assertExists()
        // What the preview plays and the export writes: the clips from 33 ms on (a gap after them), brightened.
        val snapshot = ProjectExportSelection.finalizationSnapshot(saved())
        val composition = ProjectCompositionFactory().create(snapshot, File(app.activity.cacheDir, "finalization").listFiles()!!.single().path)
        assertEquals(List(2) { 33L }, composition.sequences.dropLast(1).map { it.editedMediaItems.first().mediaItem.clippingConfiguration.startPositionMs })
        // Brightness comes before fitting in each clip's effect list.
        assertEquals(List(2) { listOf(Brightness::class, FitVisualToCanvasEffect::class) }, composition.videoEffects())
        assertEquals(3_933_000L, composition.sequences.last().editedMediaItems.single().durationUs)
        app.onNodeWithText("Яркость 0.50").assertExists()
        app.onNodeWithContentDescription("Сбросить изображение").performScrollTo().performClick()
        // The reset sets brightness back to 0 in the saved settings.
        assertEquals(0f, saved().exportFinalization.brightness)

        // Play gets as far as the player, which can't parse the dummy MP4; a tap seeks half-way.
        app.onNodeWithContentDescription("Воспроизвести").performScrollTo().performClick()
        until { vm.uiState.errorMessage != null }
        assertTrue(vm.uiState.errorMessage!!.startsWith("Не удалось воспроизвести проект: ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"))
        app.onNodeWithText("Хорошо").performClick()
        app.onNodeWithTag("finalization-timeline").performScrollTo().performTouchInput {
            // The timeline has a 64 dp label at its left; a tap half-way across the rest lands at
            // 3 933 / 2 ≈ 1 966 ms, checked to within 2 ms.
            val label = 64.dp.toPx()
            click(Offset(label + (width - label) / 2, centerY))
        }
        assertEquals(1_966f, vm.uiState.playbackPositionMillis.toFloat(), 2f)

        // Export: refused without the storage permission on API 28, then run to Media3's muxer.
        onApi28(granted = false) { tap("Экспорт MP4") }
        app.onNodeWithText("Без разрешения на хранилище Android не может сохранить MP4 в галерею").assertExists()
        app.onNodeWithText("Хорошо").performClick()
        // Back at SDK 35 no permission is asked and the export runs to the muxer.
        tap("Экспорт MP4")
        until { !vm.uiState.isExporting }
        assertEquals(3_933 * 96, renderedAudio().size)
        app.onNodeWithText("Не удалось собрать MP4. Исходные записи не изменены.").assertExists()
        app.onNodeWithText("Хорошо").performClick()

        app.onNodeWithContentDescription("Назад к монтажу").performClick()
        app.onNodeWithContentDescription("Экспорт").assertExists() // the studio again
        // Leaving the finalization workspace stops playback.
        assertFalse(vm.uiState.isPlaying)
    }
}
