/*
 * Drives the video preview, fullscreen layer editing, video options and video capture on
 * MainActivity's screen, checking pixels, saved projects and the Media3 compositions built from
 * them. The rule chain grants the microphone and camera permissions and writes the dummy clip, the
 * retriever's frames and the photo. It also saves "Клип", all before the activity starts. Tests
 * open the project, act through the UI or call the view model directly, then reload the project
 * from disk with saved() and check the clip and its options. Pixel checks draw the whole window
 * into a bitmap and read it at points of the "video-canvas" node. ProjectCompositionFactory is run
 * on the saved project to check which video effects an export would get.
 */
package ru.prirorio.voice.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import androidx.media3.effect.GaussianBlurWithFrameOverlaid
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.effect.TextOverlay
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.ShortWritingAudioTrack
import ru.prirorio.voice.ToneMicrophone
import ru.prirorio.voice.assertHoldsTone
import ru.prirorio.voice.audioDevice
import ru.prirorio.voice.capture.VideoSegmentJoiner
import ru.prirorio.voice.export.ProjectCompositionFactory
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.ImportPlacement
import ru.prirorio.voice.project.MediaSource
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.project.VideoLayerTransform
import ru.prirorio.voice.project.VisualAdjustments
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

/**
 * Video on MainActivity's screen, on the project "Клип": clip.mp4 (2 s, 1920×1080, red at 0 s and
 * blue at 1 s as the device's retriever gives its frames) linked to v.wav on "Звук 1", and a green
 * 9:16 photo for 4 s on a track of its own, both from 0. The 140 × 249 dp preview fits the clip
 * across its width, the photo over all of it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi", shadows = [ToneMicrophone::class, ShortWritingAudioTrack::class])
class VideoScreenTest {
    /**
     * A getter, so each use reads the application's filesDir afresh.
     */
    private val files get() = ApplicationProvider.getApplicationContext<Application>().filesDir
    /**
     * Wrapped by the chain below, so the activity launches only after the setup has run.
     */
    private val app = createAndroidComposeRule<MainActivity>()
    private val clip get() = File(files, "recordings/clip.mp4")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            val dir = File(files, "recordings").apply { mkdirs() }
            // A single byte is enough: the clip's size and frames come from
            // ShadowMediaMetadataRetriever, registered for this path.
            clip.writeBytes(byteArrayOf(1))
            ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
            ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
            // Frames at 0 and 1 000 000 µs, registered for a 360 × 640 scaled request; each is a
            // 16 × 9 bitmap of one colour.
            listOf(0L to RED, 1_000_000L to BLUE).forEach { (us, color) ->
                ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(clip.path), us, 360, 640, bitmap(16, 9, color))
            }
            val photo = File(dir, "photo.png").apply { outputStream().use { bitmap(9, 16, GREEN).compress(Bitmap.CompressFormat.PNG, 100, it) } }
            // Native graphics set up their JNI on the thread that first decodes, which must be this one.
            BitmapFactory.decodeFile(photo.path)
            // The clip sits on its own track with a silent 2 s WAV; the imported photo is then
            // trimmed to 0–4 000 ms and moved to 0, so the project runs 4 s.
            StudioSession(FileProjectRepository(File(files, "projects"))).apply {
                createProject("Клип")
                addTake(writeMonoWav(File(dir, "v.wav"), ShortArray(96_000)), clip, 2_000)
                importMedia(listOf(MediaSource("photo", "", null, 5_000, 1L, photo.path)), ImportPlacement.SEPARATE)
                trimAndMoveClip(currentProject.clips.single { it.mediaKind == ClipMediaKind.IMAGE }.id, 0, 4_000, 0)
            }
        }
    }).around(app)

    private val vm get() = app.activity.recorderViewModel
    private fun saved() = FileProjectRepository(File(files, "projects")).loadAll().first { it.name == "Клип" }
    /**
     * single() fails unless the saved project holds exactly one clip of that kind.
     */
    private fun layer(kind: ClipMediaKind) = saved().clips.single { it.mediaKind == kind }

    private fun openProject() {
        app.waitUntil(20_000) { app.onAllNodesWithText("Клип").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Клип").performClick()
        app.waitForIdle()
    }

    /** A node of the fullscreen view, over the studio that keeps its own nodes. */
    private fun inFullscreen(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Every poll runs all tasks due on the main looper before checking the condition, giving up
     * after 10 s.
     */
    private fun idle(until: () -> Boolean) = app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); until() }

    /** The colour on screen at a fraction of the preview's canvas. */
    private fun colorAt(fx: Float, fy: Float): Int {
        // The mdpi qualifier makes 1 dp one pixel, so the canvas bounds in dp index the drawn
        // bitmap directly.
        val root = app.activity.window.decorView
        val canvas = app.onNodeWithTag("video-canvas").getUnclippedBoundsInRoot()
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        return picture.getPixel((canvas.left + (canvas.right - canvas.left) * fx).value.toInt(), (canvas.top + (canvas.bottom - canvas.top) * fy).value.toInt())
    }

    @Test
    fun previewShowsTheFramesOfThePlayheadAndGoesFullscreen() {
        openProject()
        // At 0 s the clip's red frame lies across the middle, over the photo's green.
        idle { colorAt(0.5f, 0.5f) == RED }
        // The 16:9 clip, fitted across the 9:16 canvas, leaves its top band to the photo beneath.
        assertEquals(GREEN, colorAt(0.5f, 0.1f))
        // Played, the clip's layer runs its player in R.layout.timeline_video_surface (which finds no decoder here).
        fun playerView(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerView(group.getChildAt(it)) } }
        // Set once any poll sees a PlayerView with a player; the view may be detached by the time
        // playback stops.
        var attached = false
        app.onNodeWithContentDescription("Воспроизвести").performClick()
        app.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) // the clock the playback is polled by
            attached = attached || playerView(app.activity.window.decorView)?.player != null
            !vm.uiState.isPlaying
        }
        assertTrue(attached)
        // Playback runs to the project's end at 4 000 ms without an error.
        assertEquals(listOf(4_000L, null), listOf(vm.uiState.playbackPositionMillis, vm.uiState.errorMessage))
        // At 1 s (40 dp on the ruler) its blue frame; at 3 s the clip has ended and the photo alone shows.
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset(40.dp.toPx(), centerY)) }
        idle { colorAt(0.5f, 0.5f) == BLUE }
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset(120.dp.toPx(), centerY)) }
        idle { colorAt(0.5f, 0.5f) == GREEN }
        // The audio track has no layer on the canvas.
        app.onNodeWithContentDescription("Слой Звук 1").assertDoesNotExist()

        app.onNodeWithContentDescription("Развернуть видео").performClick()
        app.onNodeWithContentDescription("Закрыть полный экран").assertExists()
        // With the playhead at 3 s, after the clip's end, the fullscreen view has "Картинки 1" but
        // no "Звук 1".
        inFullscreen("Картинки 1").assertExists()
        inFullscreen("Звук 1").assertDoesNotExist()
        app.onNodeWithContentDescription("Закрыть полный экран").performClick()
        app.onNodeWithContentDescription("Закрыть полный экран").assertDoesNotExist()
        app.onNodeWithTag("video-canvas").assertExists()
    }

    @Test
    fun layersAreMovedScaledRotatedAdjustedResetAndStacked() {
        openProject()
        app.onNodeWithContentDescription("Развернуть видео").performClick()
        inFullscreen("Звук 1").performScrollTo().performClick() // The clip's track, named after its audio.
        assertEquals(layer(ClipMediaKind.VIDEO).id, vm.uiState.selectedTake?.id)

        // A drag over the canvas moves the clip down by about a quarter of the canvas height (an offset of 0.5).
        val height = app.onNodeWithTag("video-canvas").getUnclippedBoundsInRoot().let { it.bottom - it.top }
        // A quarter of the canvas height from the centre, over 300 ms.
        app.onNodeWithTag("video-canvas").performTouchInput { swipe(center, center + Offset(0f, height.toPx() / 4), 300) }
        // (Less the touch slop the gesture waits for.)
        layer(ClipMediaKind.VIDEO).videoTransform.let { assertEquals(0f, it.offsetXNormalized); assertEquals(0.45f, it.offsetYNormalized, 0.05f) }

        // Each slider is found by its content description and set straight through its SetProgress
        // action.
        mapOf("Масштаб" to 2f, "Поворот" to 90f, "Сдвиг по горизонтали" to -0.5f, "Яркость" to 0.25f, "Контраст" to 1.5f, "Насыщенность" to 0f)
            .forEach { (label, value) -> app.onNodeWithContentDescription(label).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) } }
        layer(ClipMediaKind.VIDEO).let {
            assertEquals(listOf(2f, 90f, -0.5f), it.videoTransform.let { t -> listOf(t.scale, t.rotationDegrees, t.offsetXNormalized) })
            assertEquals(VisualAdjustments(0.25f, 1.5f, 0f), it.visualAdjustments)
        }

        // The photo raised goes over the clip; the clip's picture reset keeps its place in the stack.
        inFullscreen("Картинки 1").performScrollTo().performClick()
        app.onNodeWithContentDescription("Порядок слоёв").performScrollTo().performClick()
        app.onNodeWithText("Поднять слой").performClick()
        // Raising the photo gives it zIndex 1.
        assertEquals(1, layer(ClipMediaKind.IMAGE).videoTransform.zIndex)
        inFullscreen("Звук 1").performScrollTo().performClick()
        app.onNodeWithContentDescription("Порядок слоёв").performScrollTo().performClick()
        app.onNodeWithText("Поднять слой").performClick()
        app.onNodeWithText("Сбросить изображение").performScrollTo().performClick()
        // The reset brings the transform back to its defaults but keeps zIndex 2 from the raise
        // just before it.
        assertEquals(VideoLayerTransform(zIndex = 2), layer(ClipMediaKind.VIDEO).videoTransform)
        assertEquals(VisualAdjustments(), layer(ClipMediaKind.VIDEO).visualAdjustments)
        // Lowered, the clip goes under the photo, as the preview shows.
        app.onNodeWithContentDescription("Порядок слоёв").performScrollTo().performClick()
        app.onNodeWithText("Опустить слой").performClick()
        assertTrue(layer(ClipMediaKind.IMAGE).videoTransform.zIndex > layer(ClipMediaKind.VIDEO).videoTransform.zIndex)
        app.onNodeWithContentDescription("Закрыть полный экран").performClick()
        // After the lowering, the photo is drawn over the clip at the canvas's centre.
        idle { colorAt(0.5f, 0.5f) == GREEN }
    }

    @Test
    fun videoCaptureReportsTheMissingCameraAndPlacesTheJoinedTakeWithItsAudio() {
        openProject()
        val mic = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Микрофон телефона", input = true)
        // The microphone is added to both the application's and the activity's AudioManager; the
        // boolean is true only for the activity's.
        listOf(app.activity.application, app.activity).forEach { shadowOf(it.getSystemService(AudioManager::class.java)).addInputDevice(mic, it === app.activity) }
        app.onNodeWithContentDescription("Запись").performClick()
        app.onNodeWithText("Видео").performClick()
        // There is no camera: CameraX says so, for either camera, and two at once are refused and switched off.
        fun dismiss(message: String) {
            idle { vm.uiState.errorMessage?.startsWith(message) == true }
            app.onNodeWithText("Хорошо").performClick()
        }
        // The same message comes for the first camera, after switching cameras, and after asking
        // for two.
        dismiss("No available camera can be found")
        app.onNodeWithContentDescription("Сменить камеру").performClick()
        dismiss("No available camera can be found")
        // Refused, two cameras switch off, and the one camera is bound again: its message is the one left.
        app.onNodeWithContentDescription("Две камеры").performClick()
        dismiss("No available camera can be found")
        app.onNodeWithContentDescription("Две камеры").assertIsOff()
        // A take waits for the camera to be ready; "Отменить" drops it.
        app.onNodeWithContentDescription("Начать запись").performClick()
        // With no camera ready, the draft stays a VIDEO capture while the phase stays IDLE.
        app.onNodeWithText("Начать запись").performClick()
        assertEquals(listOf(CaptureKind.VIDEO, RecorderPhase.IDLE), listOf(vm.uiState.recordingDraft?.kind, vm.uiState.phase))
        app.onNodeWithText("Отменить").performClick()
        assertEquals(null, vm.uiState.recordingDraft)

        // Past the camera, as MainActivity goes on once it is ready: the audio runs with the video, stops
        // before it, and the cameras' segments come joined (the front's two; of the back's two, whose
        // formats differ, the longer, with a warning).
        vm.startRecording(onStartFailed = {}, onStopRequested = {})
        idle { vm.uiState.phase == RecorderPhase.RECORDING }
        // Real time for ToneMicrophone to deliver audio before the audio stops.
        Thread.sleep(300)
        vm.stopAudioForVideo()
        // Each segment's file content is its label, registered as one AVC track of the given width
        // by 720, so joined files can be read back as text.
        fun segment(name: String, bytes: String, width: Int) = File(files, "recordings/$name.mp4").apply {
            writeBytes(bytes.toByteArray())
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, 720), readBytes())
        }
        val front = listOf(segment("take-front", "front-1", 1280), segment("take-front-segment-2", "front-2", 1280))
        // 1 280 against 960 is the format mismatch; "back-two" is 8 bytes against 6, so it is the
        // longer segment kept.
        val back = listOf(segment("take-back", "back-1", 1280), segment("take-back-segment-2", "back-two", 960))
        VideoSegmentJoiner().join(listOf(front, back), vm::completeVideoRecording)
        dismiss("Телефон не смог объединить смену камеры; сохранён самый длинный исправный фрагмент.")

        val project = saved()
        // Drops the setup's clip.mp4, leaving the two captured video clips: the front take first,
        // then the back companion.
        val (take, companion) = project.clips.filter { it.mediaKind == ClipMediaKind.VIDEO }
            .map { clip -> clip to project.sources.single { it.id == clip.sourceId } }.filter { it.second.videoPath != clip.path }
        val audio = project.clips.single { it.linkGroupId == take.first.linkGroupId && it.mediaKind == ClipMediaKind.AUDIO }
        // Placed at the project's end, the front video joined, its audio linked; the back one at the same time.
        assertEquals(listOf(4_000L, 4_000L, 4_000L), listOf(take.first.offsetMillis, audio.offsetMillis, companion.first.offsetMillis))
        assertEquals("front-1front-2", File(take.second.videoPath!!).readText())
        // The joined front segments and the dropped back segment are deleted; the kept back
        // segment becomes the companion's video.
        assertEquals(listOf(false, false, false), (front + back.first()).map { it.exists() })
        assertEquals(back.last().path, companion.second.videoPath)
        assertTrue(take.first.trackId != companion.first.trackId)
        // Both cameras' clips share one audio recording, the one holding the microphone's tone.
        assertEquals(take.second.audioPath, companion.second.audioPath)
        assertHoldsTone(readWav(File(take.second.audioPath)).second)
    }

    /** Fullscreen with the clip's layer chosen, where the video options are. */
    private fun openClipOptions() {
        openProject()
        app.onNodeWithContentDescription("Развернуть видео").performClick()
        inFullscreen("Звук 1").performScrollTo().performClick()
    }

    private fun option(label: String) = inFullscreen(label).performScrollTo().performClick()

    private fun switch(label: String) = app.onNodeWithContentDescription(label).performScrollTo().performClick()

    /**
     * All video effects of all items across every sequence, flattened into one list.
     */
    private fun videoEffects(project: StudioProject = saved()) =
        ProjectCompositionFactory().create(project).sequences.flatMap { it.editedMediaItems }.flatMap { it.effects.videoEffects }

    @Test
    fun filterAppliesItsLookToTheClip() {
        openClipOptions()
        option("Чёрно-белый")
        // "Чёрно-белый" saves only saturation 0, the other adjustments left at their defaults.
        assertEquals(VisualAdjustments(saturation = 0f), layer(ClipMediaKind.VIDEO).visualAdjustments)
        option("Яркий")
        assertEquals(VisualAdjustments.FILTERS["vivid"], layer(ClipMediaKind.VIDEO).visualAdjustments)
    }

    @Test
    fun mirroredClipIsExportedFlipped() {
        openClipOptions()
        switch("Зеркально")
        assertTrue(layer(ClipMediaKind.VIDEO).videoTransform.mirrored)
        // The mirror shows up in export as a single ScaleAndRotateTransformation with scaleX −1.
        assertEquals(-1f, videoEffects().filterIsInstance<ScaleAndRotateTransformation>().single().scaleX)
    }

    @Test
    fun filledClipCoversTheFrame() {
        openClipOptions()
        switch("Заполнить кадр")
        assertTrue(layer(ClipMediaKind.VIDEO).videoTransform.fill)
        // The 16:9 clip now reaches the canvas' top and bottom.
        val canvas = app.onNodeWithTag("video-canvas").getUnclippedBoundsInRoot()
        // The clip layer's height matches the canvas height to within 1 dp.
        app.onNodeWithContentDescription("Слой Звук 1").getUnclippedBoundsInRoot().let { assertEquals((canvas.bottom - canvas.top).value, (it.bottom - it.top).value, 1f) }
    }

    @Test
    fun aspectShapesThePreviewAndTheExport() {
        openClipOptions()
        option("1:1")
        assertEquals("1:1", saved().videoOptions.aspect)
        // A 1:1 aspect makes the canvas square to within 1 dp.
        app.onNodeWithTag("video-canvas").getUnclippedBoundsInRoot().let { assertEquals((it.right - it.left).value, (it.bottom - it.top).value, 1f) }
    }

    @Test
    fun backgroundBlurFillsAroundTheFittedClip() {
        openClipOptions()
        switch("Размытый фон")
        assertTrue(saved().videoOptions.backgroundBlur)
        app.onNodeWithContentDescription("Размытый фон Звук 1").assertExists()
        // Exported alone, the clip is fitted over its blurred copy.
        val alone = saved().let { p -> p.copy(clips = p.clips.filter { it.mediaKind != ClipMediaKind.IMAGE }, tracks = p.tracks.filter { it.id != layer(ClipMediaKind.IMAGE).trackId }) }
        assertEquals(1, videoEffects(alone).filterIsInstance<GaussianBlurWithFrameOverlaid>().size)
    }

    @Test
    fun titleIsShownWhereItIsDraggedAndExported() {
        openClipOptions()
        // The only text field inside the fullscreen dialog is the title's.
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performScrollTo().performTextInput("Привет")
        option("Готово")
        assertEquals("Привет", saved().videoOptions.title)
        val height = app.onNodeWithTag("video-canvas").getUnclippedBoundsInRoot().let { it.bottom - it.top }
        app.onNodeWithTag("video-title").performTouchInput { swipe(center, center + Offset(0f, height.toPx() / 4), 300) }
        // After the drag the title stays centred across and sits at 0.4 of the height, within
        // 0.05.
        saved().videoOptions.let { assertEquals(0.5f, it.titleX, 0.02f); assertEquals(0.4f, it.titleY, 0.05f) }
        // The title overlay is on the composition's own effects, not on any item's.
        assertEquals(1, ProjectCompositionFactory().create(saved()).effects.videoEffects.filterIsInstance<OverlayEffect>().size)
    }

    @Test
    fun subtitlesShowTheClipsNoteWhileItPlays() {
        openClipOptions()
        vm.setTakeNote("Привет всем") // on the clip, 0 to 2 s
        switch("Субтитры")
        assertTrue(saved().videoOptions.subtitles)
        app.onNodeWithContentDescription("Субтитры").assertIsOn()
        // Exported, the note is the caption over the clip's span only.
        val overlays = ProjectCompositionFactory().create(saved()).effects.videoEffects.filterIsInstance<OverlayEffect>().single()
            .let { e -> OverlayEffect::class.java.getDeclaredField("overlays").apply { isAccessible = true }.get(e) as List<*> }
        // At 1 s, inside the clip's 0–2 s, the overlay's text is the note; at 3 s it is a single
        // space.
        assertEquals(listOf("Привет всем", " "), listOf(1_000_000L, 3_000_000L).map { (overlays.single() as TextOverlay).getText(it).toString() })
        app.onNodeWithContentDescription("Закрыть полный экран").performClick()
        // 40 dp is 1 s and 120 dp is 3 s: the on-screen caption follows the same span as the
        // export.
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset(40.dp.toPx(), centerY)) }
        app.onNodeWithTag("video-caption").assertTextEquals("Привет всем")
        app.onNodeWithTag("timeline-ruler").performTouchInput { click(Offset(120.dp.toPx(), centerY)) }
        app.onNodeWithTag("video-caption").assertDoesNotExist()
    }

    @Test
    fun cameraQualityIsKeptWithTheProject() {
        openClipOptions()
        option("Камера HD")
        assertEquals("HD", saved().videoOptions.quality)
    }

    private companion object {
        /**
         * Opaque ARGB colours, as getPixel returns them.
         */
        const val RED = 0xFFFF0000.toInt()
        const val BLUE = 0xFF0000FF.toInt()
        const val GREEN = 0xFF00FF00.toInt()

        fun bitmap(width: Int, height: Int, color: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    }
}
