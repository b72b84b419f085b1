/*
 * Works each control of the "Громкость" panel on the seeded project "Микс", then checks the result
 * on disk and in the audio. The outer rule writes two 1 s WAVs and the project before the activity
 * starts. Helpers tap by text, or set sliders through their SetProgress action, and wait for idle
 * so the saved file is read after the view model has written it. saved() reloads the project from
 * disk on every call. renderedMiddle renders that saved state offline, so gain, mute and solo are
 * checked by sample values rather than by the screen.
 */
package ru.prirorio.voice.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.playback.TimelineWavRenderer
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.MediaSource
import ru.prirorio.voice.project.StudioClip
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

/**
 * Each job of the "Громкость" panel, done on the seeded project "Микс": a video track linked to
 * the voice (its lane is named after the voice, so "Голос" is shown twice), the voice and a guitar,
 * each clip a 1 s mono WAV at 0.25.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h800dp")
class MixerPanelTest {
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Seeding runs in the outer rule, before the app rule launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = seed()
    }).around(app)
    private val files get() = ApplicationProvider.getApplicationContext<Context>().filesDir
    private val projects get() = File(files, "projects")

    private fun seed() {
        // Each WAV is 48 000 samples at 8192, a quarter of full scale. The media folder is created
        // first, because it is not there on a fresh run.
        val wav = { name: String -> writeMonoWav(File(File(files, "media").apply { mkdirs() }, "$name.wav"), ShortArray(48_000) { 8192 }).path }
        // Clips v1 and a1 share source sv and link group g, which links the video lane to the
        // voice. The guitar's clip a2 stands alone.
        FileProjectRepository(projects).save(
            StudioProject(
                "mix", "Микс", 1L,
                sources = listOf(MediaSource("sv", wav("voice"), "$files/media/voice.mp4", 1_000L, 1L), MediaSource("sg", wav("guitar"), null, 1_000L, 1L)),
                tracks = listOf(
                    StudioTrack("video", "Видео", TrackKind.VIDEO, order = 0),
                    StudioTrack("voice", "Голос", TrackKind.AUDIO, order = 1),
                    StudioTrack("guitar", "Гитара", TrackKind.AUDIO, order = 2),
                ),
                clips = listOf(
                    StudioClip("v1", "sv", "video", 0L, 1_000L, 0L, mediaKind = ClipMediaKind.VIDEO, linkGroupId = "g"),
                    StudioClip("a1", "sv", "voice", 0L, 1_000L, 0L, linkGroupId = "g"),
                    StudioClip("a2", "sg", "guitar", 0L, 1_000L, 0L),
                ),
            ),
        )
    }

    private fun saved() = FileProjectRepository(projects).loadAll().single()
    private fun track(id: String) = saved().tracks.single { it.id == id }
    private fun names() = saved().tracks.sortedBy { it.order }.map { it.name }

    /** The left sample halfway through a render of the saved project. */
    private fun renderedMiddle(): Int {
        // A fresh file name on each call keeps repeated renders in one test apart.
        val wav = TimelineWavRenderer().render(saved(), File(files, "render-${System.nanoTime()}.wav"))
        // Index 48 000 of the interleaved stereo samples is the left sample of frame 24 000, half
        // way through 1 s.
        return readWav(wav).second[24_000 * 2].toInt()
    }

    private fun openMixer() {
        app.waitUntil(20_000) { app.onAllNodesWithText("Микс").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Микс").performClick()
        app.onNodeWithText("Громкость").performClick()
    }

    /** Taps a text of the panel, scrolled into view: a track's name selects it. */
    private fun tap(text: String, index: Int = 0) {
        // useUnmergedTree finds short labels such as "M" and "S" inside their rows. The index
        // picks among equal labels in panel order, and each test's assertion shows which track it
        // hit.
        app.onAllNodesWithText(text, useUnmergedTree = true)[index].performScrollTo().performClick()
        app.waitForIdle()
    }

    /** Taps a dialog button. */
    private fun press(text: String) {
        app.onNodeWithText(text).performClick()
        app.waitForIdle()
    }

    /**
     * Sliders are counted in panel order: index 0 changes the voice's gain and index 3 the
     * guitar's pan, as the tests assert.
     */
    private fun slide(index: Int, value: Float) {
        // SetProgress sets the value directly, with no drag gesture.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        app.waitForIdle()
    }

    @Test
    fun gainSliderSetsTheTrackGain() {
        openMixer()
        slide(0, 0.5f)
        assertEquals(0.5f, track("voice").gain, 0.001f)
        // 20·log10(0.5) ≈ -6.02, shown as -6.0 dB.
        app.onNodeWithText("Громкость · -6.0 дБ").assertExists()
        // Half the voice plus the guitar: 0.125 + 0.25.
        assertEquals(12_288, renderedMiddle(), 3)
    }

    @Test
    fun muteTakesTheTrackOutOfTheMix() {
        openMixer()
        // Both tracks at 8192 with unity gain sum to 16 384.
        assertEquals(16_384, renderedMiddle(), 3)
        tap("M", 1)
        assertTrue(track("voice").muted)
        // With the voice muted, only the guitar's 8192 is left.
        assertEquals(8_192, renderedMiddle(), 3)
    }

    @Test
    fun soloLeavesOnlyTheSoloedTrack() {
        openMixer()
        tap("S", 1)
        assertTrue(track("guitar").solo)
        // Solo on the guitar silences the unmuted voice as well.
        assertEquals(8_192, renderedMiddle(), 3)
    }

    @Test
    fun panSliderKeepsPanInTheTrackEffects() {
        openMixer()
        slide(3, -0.5f)
        assertEquals(-0.5f, track("guitar").effects.pan, 0.001f)
        // A pan of -0.5 is labelled as 50 % to the left.
        app.onNodeWithText("Панорама · Л 50 %").assertExists()
    }

    @Test
    fun colourIsPickedFromThePalette() {
        openMixer()
        tap("Гитара")
        app.onNodeWithContentDescription("Мятный").performScrollTo().performClick()
        app.waitForIdle()
        // The palette swatch is found by its content description, and the track stores its colour
        // as an ARGB int.
        assertEquals(0xFF38B58F.toInt(), track("guitar").colorArgb)
    }

    @Test
    fun channelModeIsSetForTheSelectedTrack() {
        openMixer()
        tap("Гитара")
        tap("Только левый")
        assertEquals(TrackChannelMode.LEFT, track("guitar").channelMode)
        assertEquals(TrackChannelMode.STEREO, track("voice").channelMode)
    }

    @Test
    fun renameSavesTheNewName() {
        openMixer()
        tap("Гитара")
        tap("Переименовать")
        // The typed name has spaces on both sides, and the saved name is trimmed.
        app.onNode(hasSetTextAction()).performTextReplacement("  Бас ")
        press("Сохранить")
        assertEquals("Бас", track("guitar").name)
    }

    @Test
    fun deletingALinkedVideoAsksAboutItsAudio() {
        openMixer()
        // Index 0 of "Голос" is the video lane, which carries the voice's name.
        tap("Голос", 0)
        tap("Удалить")
        app.onNodeWithText("Аудио тоже удалить?").assertExists()
        press("Только видео")
        assertEquals(listOf("Голос", "Гитара"), names())
        // "Только видео" removes the video track and its clip v1, and keeps the linked audio clip
        // a1.
        assertEquals(listOf("a1", "a2"), saved().clips.map { it.id })
        // An audio track goes without a question.
        tap("Гитара")
        tap("Удалить")
        // Deleting an audio track opens no dialog.
        assertEquals(listOf("Голос"), names())
    }

    @Test
    fun aDeletedTrackIsBroughtBackByUndoingItsDelete() {
        openMixer()
        tap("Гитара")
        tap("Удалить")
        assertEquals(listOf("Видео", "Голос"), names())
        // The restore button is named after the deleted track. It puts the track and its clip back
        // in their former places, and disappears once used.
        tap("Вернуть дорожку «Гитара»")
        assertEquals(listOf("Видео", "Голос", "Гитара"), names())
        assertEquals(listOf("v1", "a1", "a2"), saved().clips.map { it.id })
        app.onNodeWithText("Вернуть дорожку «Гитара»").assertDoesNotExist()
    }

    @Test
    fun effectsSwitchTurnsTrackEffectsOff() {
        openMixer()
        // Index 0 of "FX" is the voice's switch. The guitar keeps its effects on.
        tap("FX", 0)
        assertFalse(track("voice").effectsEnabled)
        assertTrue(track("guitar").effectsEnabled)
    }

    @Test
    fun newEmptyTracksJoinTheirKindsGroup() {
        openMixer()
        tap("+ Звук")
        tap("+ Видео")
        // The new video track goes into the visual group ahead of the audio, and the new audio
        // track goes last. Each is numbered after the tracks already there.
        assertEquals(listOf("Видео", "Видео 2", "Голос", "Гитара", "Звук 3"), names())
        // An empty track adds no clips.
        assertTrue(saved().clips.none { it.trackId !in setOf("video", "voice", "guitar") })
    }

    @Test
    fun arrowsMoveATrackWithinItsGroup() {
        openMixer()
        // Index 1 of "↓" moves the voice below the guitar. After that the voice is third, so index
        // 2 of "↑" is its up arrow.
        tap("↓", 1)
        assertEquals(listOf("Видео", "Гитара", "Голос"), names())
        tap("↑", 2)
        assertEquals(listOf("Видео", "Голос", "Гитара"), names())
    }

    @Test
    fun selectingATrackMetersIt() {
        openMixer()
        tap("Гитара")
        val viewModel = app.activity.recorderViewModel
        assertEquals("guitar", viewModel.uiState.selectedTrackId)
        // Selecting a track also points the timeline engine's meter at it.
        assertEquals("guitar", viewModel.timelineEngine.meteredTrackId)
    }

    /**
     * Shadows the imported assertEquals for three Ints, so the render checks can allow a
     * tolerance.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertEquals(expected.toFloat(), actual.toFloat(), delta.toFloat())
}
