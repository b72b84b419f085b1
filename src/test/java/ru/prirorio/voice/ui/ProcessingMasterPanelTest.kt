/*
 * Tests the processing and master panels end to end on MainActivity's screen. Before the app
 * starts, the data is on disk. Each test opens the project and picks a tool. It moves sliders
 * through their semantics and then checks three things: the view model's state, the project and
 * preset files as read back from disk, and what playback meters or an exported WAV show. Playback
 * checks wait for the meters to catch up with the engine; export checks read the exported file's
 * left channel and delete the file.
 */
package ru.prirorio.voice.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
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
import org.robolectric.annotation.Config
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.effects.EffectParameterDisplay
import ru.prirorio.voice.effects.EffectPresetLibrary
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.magnitude
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

/**
 * The processing and master panels driven from MainActivity's screen, on a project made before
 * the app starts: an audio take (1 s of a quiet 440 Hz tone) and an empty video track.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1400dp")
class ProcessingMasterPanelTest {
    /**
     * A getter, so the application context is looked up on each use, inside the rule's before() as
     * well as in the tests.
     */
    private val files get() = ApplicationProvider.getApplicationContext<Application>().filesDir
    private val app = createAndroidComposeRule<MainActivity>()
    private val take = object : ExternalResource() {
        override fun before() {
            val session = StudioSession(FileProjectRepository(File(files, "projects")))
            // 48,000 samples at 48 kHz is one second; an amplitude of 1,600 out of 32,767 peaks
            // near 20·log10(1600/32767) ≈ -26 dBFS.
            val tone = ShortArray(48_000) { (1_600 * sin(2 * PI * 440 * it / 48_000)).toInt().toShort() }
            session.addTake(writeMonoWav(File(files, "take.wav"), tone), null, 1_000L)
            session.createEmptyTrack(TrackKind.VIDEO)
        }
    }

    /**
     * The take rule is outer, so its before() writes the project before the Compose rule launches
     * MainActivity, and the app finds the project when it first loads.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(take).around(app)

    /**
     * Read through the current activity on every access rather than captured once.
     */
    private val model get() = app.activity.recorderViewModel
    /**
     * Reloads the projects with a fresh repository on every call, so assertions see what was
     * persisted, not in-memory state; single() fails if more than one project exists.
     */
    private fun saved() = FileProjectRepository(File(files, "projects")).loadAll().single()
    private fun audioTrack() = saved().tracks.single { it.kind == TrackKind.AUDIO }

    private fun open(tool: String) {
        // Waits up to 20 s for the project list to show the project's title before clicking it.
        app.waitUntil(20_000) { app.onAllNodesWithText("Моя запись").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Моя запись").performClick()
        app.onNodeWithText(tool).performClick()
        app.waitForIdle()
    }

    private fun slide(label: String, value: Float) {
        // The value is in the slider's own units: decibels for "Низ" (-12), a 0..1 fraction for
        // "Реверберация" or "Шумоподавление".
        app.onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        app.waitForIdle()
    }

    private fun tap(text: String) = app.onNodeWithText(text).performClick()

    /**
     * Plays the timeline from the start until the screen's meters show the engine's reading of the
     * first block. Robolectric's speaker takes no 16-bit writes, so playback goes no further.
     */
    private fun play() {
        // Pauses any running playback first, so the play button is shown and the next reading
        // comes from a fresh start.
        if (model.uiState.isPlaying) app.onNodeWithContentDescription("Пауза").performClick()
        app.onNodeWithContentDescription("Воспроизвести").performClick()
        app.waitUntil(20_000) {
            // The meters are polled on the main looper, whose clock moves only when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val engine = model.timelineEngine
            // Done only when the engine is playing, its output peak is above -120 dB, and the UI
            // state holds exactly the engine's value, so the screen has caught up.
            engine.isPlaying && engine.meters.outputPeakDb > -120f && model.uiState.outputPeakDb == engine.meters.outputPeakDb
        }
    }

    @Test
    fun processingPanelSavesTheTracksEffectsAndPlaysThem() {
        open("Обработка")
        val audio = audioTrack().id
        // Opening the panel selects the audio track on its own.
        assertEquals(audio, model.uiState.selectedTrackId)
        // The video track can't take effects: the audio track stays selected.
        tap("Видео 1")
        app.onNodeWithText("Эффекты есть только у звуковых дорожек").assertExists()
        assertEquals(audio, model.uiState.selectedTrackId)

        slide("Низ", -12f)
        play()
        // Before compression strength is raised, the meter reads no reduction.
        app.onNodeWithText("Подавление компрессором: 0.0 дБ").assertExists()
        app.onNodeWithTag("compression-strength-4").performClick()
        slide("Реверберация", 1f)
        val effects = audioTrack().effects
        assertEquals(listOf(-12f, -12f, -12f), listOf(effects.lowGainDb, effects.eq80GainDb, effects.eq250GainDb))
        assertEquals(10f, effects.compressorRatio)
        assertEquals(1f, effects.reverbMix)
        // Any manual change marks the effects as a custom template instead of a preset.
        assertEquals("custom", effects.templateId)
        // Played again, the strongest compression holds the tone down.
        play()
        // The tone at about -26 dBFS and a ratio of 10 must be pulled down by more than 5 dB.
        assertTrue(model.uiState.compressorReductionDb > 5f)
        app.onNodeWithText("Подавление компрессором: ${EffectParameterDisplay.decibels(model.uiState.compressorReductionDb)}").assertExists()
    }

    @Test
    fun presetsApplySaveRenameDeleteAndReset() {
        open("Обработка")
        tap("Чистый вокал")
        app.onNodeWithText("Пресет: Чистый вокал").assertExists()
        assertEquals(-20f, audioTrack().effects.compressorThresholdDb)

        tap("Сохранить как пресет")
        // The dialog's only editable node is the name field.
        app.onNode(hasSetTextAction()).performTextReplacement("Мой звук")
        app.onNodeWithText("Сохранить").performClick()
        val library = File(files, "effect-presets.properties")
        // A new library reads the file, as the app does after a restart.
        val preset = EffectPresetLibrary(library).presets.single()
        assertEquals("Мой звук", preset.name)
        assertEquals(-20f, preset.settings.compressorThresholdDb)

        tap("Мой звук")
        app.onNodeWithText("Пресет: Мой звук").assertExists()
        tap("Переименовать")
        app.onNode(hasSetTextAction()).performTextReplacement("Тёплый голос")
        app.onNodeWithText("Сохранить").performClick()
        assertEquals(listOf("Тёплый голос"), EffectPresetLibrary(library).presets.map { it.name })

        tap("Удалить")
        app.onNodeWithText("Настройки дорожек сохранятся. Пресет исчезнет из библиотеки.").assertExists()
        // Two nodes carry "Удалить", so the confirm button is picked by its dialog ancestor.
        app.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(EffectPresetLibrary(library).presets.isEmpty())
        // Deleting a preset leaves the track's templateId pointing at the removed preset's id.
        assertEquals(preset.id, audioTrack().effects.templateId)

        tap("Сбросить")
        app.onNodeWithText("Пресет: Без пресета").assertExists()
        assertEquals(EffectSettings(), audioTrack().effects)
    }

    @Test
    fun denoiseRendersADenoisedCopyThatTheExportPlays() {
        open("Обработка")
        slide("Шумоподавление", 0.6f)
        // Names beginning with a dot are ignored when counting the rendered copies.
        val copies = { File(files, "recordings/denoised").listFiles().orEmpty().filterNot { it.name.startsWith(".") } }
        app.waitUntil(20_000) { copies().isNotEmpty() }
        app.waitForIdle()
        assertEquals(0.6f, model.uiState.effects.denoiseStrength)
        app.onNodeWithText("60 %").assertExists()
        val source = readWav(File(files, "take.wav")).second
        val denoised = readWav(copies().single()).second
        // The copy keeps the take's length but changes its samples.
        assertEquals(source.size, denoised.size)
        assertFalse(source.contentEquals(denoised))
        // The export plays the copy at the take's gain of 1.6, and the take again once the copy is off.
        val plays = { take: ShortArray -> exportedLeft().forEachIndexed { i, it -> assertEquals(1.6 * take[i], it.toDouble(), 2.0) } }
        plays(denoised)

        // At 0 the copy is switched off: the take plays again.
        tap("Обработка")
        slide("Шумоподавление", 0f)
        assertEquals(0f, model.uiState.effects.denoiseStrength)
        plays(source)
    }

    @Test
    fun masterGainMetersAndSocialLoudness() {
        open("Мастер")
        play()
        val quietDb = model.uiState.outputPeakDb
        // The peak reading is shown as text in the same decibel format.
        app.onNodeWithText(EffectParameterDisplay.decibels(quietDb)).assertExists()

        slide("Усиление", 12f)
        assertEquals(12f, saved().master.limiterInputGainDb)
        play()
        // +12 dB of limiter input gain lifts the measured peak by 12 dB, within half a decibel.
        assertEquals(quietDb + 12f, model.uiState.outputPeakDb, 0.5f)

        // Social loudness renders the mix at -14 LUFS, and that is what plays.
        app.onNodeWithContentDescription("Громкость для соцсетей").performClick()
        assertTrue(saved().master.socialLoudnessEnabled)
        val masters = File(app.activity.cacheDir, "social-master")
        val rendered = { masters.listFiles().orEmpty().filterNot { it.name.startsWith(".") } }
        app.waitUntil(20_000) { rendered().isNotEmpty() }
        val social = readWav(rendered().single()).second
        play()
        // The peak of the rendered file's first 2,048 samples, in dBFS: a peak of 16,384 gives
        // 20·log10(0.5) ≈ -6 dB.
        val socialDb = 20f * log10(social.copyOfRange(0, 2_048).maxOf { abs(it.toInt()) } / 32_767f)
        assertEquals(socialDb, model.uiState.outputPeakDb, 0.5f)
        // The loudness render must differ by more than 2 dB from the plain +12 dB path, so the
        // meter match shows the render itself is playing.
        assertTrue(abs(socialDb - quietDb - 12f) > 2f)
    }

    /** "Сохранить WAV" from the export panel: the left channel; the file goes. */
    private fun exportedLeft(): ShortArray {
        app.onNodeWithContentDescription("Экспорт").performClick()
        app.onNodeWithText("Сохранить WAV").performScrollTo().performClick()
        val exports = File(files, "exports")
        // Waits for the export to finish and for a .wav to appear.
        app.waitUntil(20_000) { !model.uiState.isExporting && exports.list().orEmpty().any { it.endsWith(".wav") } }
        // single() relies on each earlier export having been deleted below.
        val wav = exports.listFiles()!!.single()
        val stereo = readWav(wav).second
        wav.delete()
        app.onNodeWithText("Хорошо").performClick()
        // De-interleaves left/right frames by taking even indices: 96,000 stereo shorts give
        // 48,000 left samples.
        return ShortArray(stereo.size / 2) { stereo[2 * it] }
    }

    /** The exported tone's middle half second near 220, 440 and 880 Hz. */
    private fun exportedOctaves(): List<Double> {
        // Samples 12,000 to 35,999 are 0.25 s to 0.75 s at 48 kHz. Each band then sums the
        // magnitudes at 31 frequencies, every 2 Hz from -30 to +30 Hz around its centre.
        val left = exportedLeft().let { samples -> FloatArray(24_000) { samples[12_000 + it].toFloat() } }
        // A shifter's grains spread the tone over a few hertz around its pitch.
        return listOf(220.0, 440.0, 880.0).map { hz -> (-30..30 step 2).sumOf { magnitude(left, hz + it) } }
    }

    @Test
    fun octaveShiftsTheExportedToneDownOrUpMixedWithTheDry() {
        open("Обработка")
        slide("Октава", 1f)
        app.onNodeWithText("Вниз").performScrollTo().performClick()
        val (down, dry, up) = exportedOctaves()
        // At full mix and shifted down, energy near 220 Hz must exceed twenty times that near 440
        // and 880 Hz combined.
        assertTrue(down > 20 * (dry + up))

        tap("Обработка")
        app.onNodeWithText("Вверх").performScrollTo().performClick()
        slide("Октава", 0.5f)
        val mixed = exportedOctaves()
        // At half mix and shifted up, the dry 440 Hz and shifted 880 Hz must each be at least 30 %
        // of the other, and 220 Hz below 5 % of 440 Hz.
        assertTrue(mixed[1] > 0.3 * mixed[2] && mixed[2] > 0.3 * mixed[1] && mixed[0] < 0.05 * mixed[1])
        // "Вверх" is stored as direction 1, with the 0.5 mix.
        assertEquals(1 to 0.5f, audioTrack().effects.let { it.octaveDirection to it.octaveMix })
    }
}
