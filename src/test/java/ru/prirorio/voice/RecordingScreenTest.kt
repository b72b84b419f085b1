/*
 * Runs MainActivity's recording flow end to end under Robolectric. launch opens the app's single
 * project and plugs in a built-in microphone, record and stop drive the recording sheet, and the
 * tests then check the saved WAV, the project on disk and the PCM the app wrote to its audio
 * tracks. That PCM reaches played through a ShadowAudioTrack listener that setUp registers and
 * each test's teardown removes; tests reset played just before the stretch they check. Two clocks
 * matter: real sleeps decide how much audio capture collects, while idling the main looper
 * advances the clock the view model's timers and coroutines run on. Audio is compared as 16-bit
 * samples at 48 per millisecond, with output interleaved as stereo.
 */
package ru.prirorio.voice

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.NoiseSuppressor
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowAudioTrack
import ru.prirorio.voice.capture.AudioCaptureForegroundService
import ru.prirorio.voice.capture.CaptureChannelMode
import ru.prirorio.voice.capture.CaptureFormat
import ru.prirorio.voice.capture.CaptureFormatMetadata
import ru.prirorio.voice.capture.OverdubCorrectionRoutePolicy
import ru.prirorio.voice.pad.ProjectTempo
import ru.prirorio.voice.playback.MetronomeSettings
import ru.prirorio.voice.playback.PcmMetronome
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.ui.RecorderPhase

/**
 * Recording from MainActivity's screen. The microphone is ToneMicrophone, the output
 * RealTimeAudioTrack (whose writes [played] collects), the devices ShadowAudioManager's.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ToneMicrophone::class, RealTimeAudioTrack::class], qualifiers = "w411dp-h891dp")
class RecordingScreenTest {
    /**
     * An empty rule, because launch starts the activity through ActivityScenario, so a test can
     * grant permissions or plant files before the app starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Permissions, files, started and stopped services and shared preferences are all read through
     * this context.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Read afresh on every access, so it reflects the view model's current state.
     */
    private val state get() = activity.recorderViewModel.uiState

    /** What the app plays (the first 4 MB after the latest reset). */
    private val played = ByteArrayOutputStream()
    /**
     * Called for each AudioTrack write, which need not happen on the test thread, so it takes the
     * same lock on played that reset and playedSamples take; once 4,000,000 bytes are held,
     * further writes are dropped.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
        synchronized(played) { if (played.size() < 4_000_000) played.write(bytes) }
    }

    @Before fun setUp() {
        // The listener list is static on ShadowAudioTrack, so it is added before each test and
        // removed after it.
        ShadowAudioTrack.addAudioDataListener(listener)
    }
    @After fun stopListening() = ShadowAudioTrack.removeAudioDataListener(listener)

    /** Starts the app, opens its project and plugs in the phone's microphone. */
    private fun launch(grantMicrophone: Boolean = true) {
        // Granting RECORD_AUDIO before launch means starting a take asks for nothing;
        // refusingTheMicrophone passes false to get the permission request.
        if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The activity is captured for state and plug, both of which need it.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Загружаем Magic Voice").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Моя запись").performClick()
        // The built-in microphone gets id 1; other tests plug in ids 2 and 11, so the chosen
        // device can be told apart by id.
        plug(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Микрофон телефона", input = true), input = true)
    }

    /**
     * Plugs a device in or out. Robolectric gives the app and the activity audio managers of their
     * own: both learn of it, and the activity's tells MainActivity.
     */
    private fun plug(device: AudioDeviceInfo, input: Boolean, pluggedIn: Boolean = true) = listOf(app, activity).forEach { context ->
        val manager = shadowOf(context.getSystemService(AudioManager::class.java))
        // Only the activity's manager notifies its listeners, so MainActivity hears of the change
        // once while the app's manager still lists the device.
        val notify = context === activity
        // input picks the input or output list; pluggedIn picks adding or removing.
        when {
            input && pluggedIn -> manager.addInputDevice(device, notify)
            input -> manager.removeInputDevice(device, notify)
            pluggedIn -> manager.addOutputDevice(device, notify)
            else -> manager.removeOutputDevice(device, notify)
        }
    }

    // The view model's coroutines resume on the main looper, which waitUntil alone leaves waiting.
    private fun awaitPhase(phase: RecorderPhase) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); state.phase == phase }

    /** Records a take of about [millis] through the recording sheet, placed by [place] when it offers that, doing [during] once it runs. */
    private fun record(millis: Long, place: String? = null, during: () -> Unit = {}) {
        // The transport's button opens the recording sheet; a placement, when given, is chosen
        // before the sheet's own "Начать запись" starts the take.
        compose.onNodeWithContentDescription("Начать запись").performClick()
        place?.let { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("Начать запись").performClick()
        awaitPhase(RecorderPhase.RECORDING)
        during()
        stop(millis)
    }

    /** Stops the take after [millis] of capture (a take stopped before any audio came in fails). */
    private fun stop(millis: Long) {
        // Capture runs on real time, so this sleep sets how much audio the take holds.
        Thread.sleep(millis)
        compose.onAllNodesWithContentDescription("Стоп").onLast().performClick() // The sheet's, over the transport.
        // READY comes back only after the take has been stopped and saved.
        awaitPhase(RecorderPhase.READY)
    }

    /**
     * single() holds because these tests only ever work in the one project launch opens.
     */
    private fun savedProject() = FileProjectRepository(File(app.filesDir, "projects")).loadAll().single()

    /**
     * Copies the bytes under the lock, so a write in progress cannot tear the snapshot.
     */
    private fun playedSamples() = synchronized(played) { shorts(played.toByteArray()) }

    @Test
    fun recordsPausesResumesStopsAndCancelsAudioTakes() {
        launch()
        compose.onNodeWithContentDescription("Запись").performClick()
        compose.onNodeWithText("Аудио").performClick()
        compose.onNodeWithContentDescription("Начать запись").performClick()
        compose.onNodeWithText("Начать запись").performClick()
        awaitPhase(RecorderPhase.RECORDING)
        // Wall time from the start of capture, used below to show the pause was left out.
        val started = System.currentTimeMillis()
        assertEquals(AudioCaptureForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        Thread.sleep(300)
        // 300 ms of real capture plus 2100 ms idled on the main looper puts 0:02 on the take's
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100)) // the clock the duration is read from
        compose.onNodeWithText("0:02").assertExists()
        compose.onNodeWithContentDescription("Пауза").performClick()
        Thread.sleep(500)
        compose.onNodeWithContentDescription("Продолжить").performClick()
        Thread.sleep(300)
        compose.onAllNodesWithContentDescription("Стоп").onLast().performClick()
        // This span includes the 500 ms pause.
        val wallMillis = System.currentTimeMillis() - started
        // Stopping the take also stops the capture service that starting it launched.
        assertEquals(AudioCaptureForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        val take = state.takes.single()
        assertEquals(take.audioPath, savedProject().sources.single().audioPath)
        val (_, samples) = readWav(File(take.audioPath!!))
        assertHoldsTone(samples)
        // samples.size / 48 is the take's length in ms; with a 500 ms pause, the take must be at
        // least 400 ms shorter than the wall time, which leaves 100 ms for timing slack.
        assertTrue("the pause is not in the take: ${samples.size} samples", samples.size / 48 < wallMillis - 400)

        // "Отменить" drops the take being recorded, and stops the service.
        compose.onNodeWithContentDescription("Начать запись").performClick()
        compose.onNodeWithText("Начать запись").performClick()
        awaitPhase(RecorderPhase.RECORDING)
        compose.onNodeWithText("Отменить").performClick()
        assertEquals(AudioCaptureForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The cancelled take is gone and the first one is kept.
        assertEquals(listOf(RecorderPhase.IDLE, 1), listOf(state.phase, state.takes.size))
        val kept = File(take.audioPath!!).nameWithoutExtension
        // Every file in recordings starts with the kept take's name, so the cancelled take left no
        // files there.
        assertTrue(File(app.filesDir, "recordings").list()!!.all { it.startsWith(kept) })
    }

    @Test
    fun existingTracksAndTheMetronomePlayInTheRecordingMonitor() {
        launch()
        // The first take, which the overdub below hears in the monitor.
        record(300)
        compose.onNodeWithContentDescription("Запись").performClick()
        // Four steps of the overdub correction, 20 ms by the comment below.
        repeat(4) { compose.onNodeWithTag("overdub-plus").performClick() }
        compose.onNodeWithTag("metronome-toggle").performScrollTo().performClick()
        // Clears everything played so far, so played starts with the overdub's monitor.
        synchronized(played) { played.reset() }
        record(1_500, "Новой дорожкой")

        val second = state.selectedTake!!
        val first = state.takes.single { it.id != second.id }
        // The overdub correction (4 × 5 ms) moves the new take 20 ms earlier: at 0 that is cut off.
        assertEquals(listOf(0L, 20L), listOf(second.offsetMillis, second.trimStartMillis))
        assertNotEquals(first.trackId, second.trackId)
        // The monitor plays the first take (its tone at the track's gain of 1.6) from the new take's
        // start, the metronome's accent over it; past it, the metronome alone (120 bpm: every 24000 frames).
        val left = playedSamples().let { out -> ShortArray(out.size / 2) { out[it * 2] } }
        // The tone at 12000 times the track gain of 1.6 peaks at 19200. Frames 1000 to 12000 skip
        // the accent at the start and end before the next click at frame 24000.
        assertEquals(19_200.0, (1_000 until 12_000).maxOf { abs(left[it].toInt()) }.toDouble(), 10.0)
        // Upward zero crossings over 11000 frames: 11000 / 48, about 229, is one per 48 frames,
        // the 1 kHz tone.
        assertEquals(11_000 / 48.0, (1_000 until 12_000).count { left[it - 1] < 0 && left[it] >= 0 }.toDouble(), 1.0)
        // The first 672 frames (14 ms) peak above 21000, higher than the tone's 19200, so the
        // accent click is there.
        assertTrue((0 until 672).maxOf { abs(left[it].toInt()) } > 21_000)
        // Reference clicks mixed from frame 0 into a stereo buffer twice the left channel's
        // length.
        val clicks = ShortArray(left.size * 2).also { PcmMetronome.mix(it, 0, MetronomeSettings(enabled = true)) }
        // The first frame past the end of the first take, plus a margin of 1000 frames.
        val pastFirst = (first.durationMillis * 48).toInt() + 1_000
        // 25000 frames reach past the click at frame 24000, so the comparison below covers a
        // click.
        assertTrue("only ${left.size} frames", left.size > 25_000)
        // Past the first take, the left channel matches the metronome's clicks alone, sample for
        // sample.
        assertArrayEquals(ShortArray(left.size - pastFirst) { clicks[(pastFirst + it) * 2] }, left.copyOfRange(pastFirst, left.size))

        // "В конец": the take goes after the project's end, from where the monitor plays the clicks on the project's beats.
        synchronized(played) { played.reset() }
        record(600, "В конец")
        // The project's end: where the second take starts plus its playback length.
        val end = second.offsetMillis + second.playbackDurationMillis
        // The overdub correction moves the take 20 ms earlier than the end.
        assertEquals(end - 20, state.selectedTake!!.offsetMillis)
        val out = playedSamples()
        // Clicks mixed from frame end × 48 match the whole stereo output, so none of the earlier
        // tracks is heard.
        assertArrayEquals(ShortArray(out.size).also { PcmMetronome.mix(it, end * 48, MetronomeSettings(enabled = true)) }, out)
    }

    /**
     * These options are found by content description and may lie below the fold, hence the scroll.
     */
    private fun option(label: String) = compose.onNodeWithContentDescription(label).performScrollTo().performClick()

    @Test
    fun theMonitorLeavesOutTheTracksAndTheClicksWhenSwitchedOff() {
        launch()
        record(300)
        compose.onNodeWithContentDescription("Запись").performClick()
        compose.onNodeWithTag("metronome-toggle").performScrollTo().performClick()
        // Turns the project's tracks out of the recording monitor while the metronome stays on.
        option("Дорожки проекта при записи")
        synchronized(played) { played.reset() }
        record(800, "Новой дорожкой")
        // The clicks alone, from the take's start at 0.
        val out = playedSamples()
        // More than 24000 frames, so the output reaches the second click.
        assertTrue("only ${out.size / 2} frames", out.size > 2 * 24_000)
        // The output is exactly the clicks mixed from frame 0, with none of the first take in it.
        assertArrayEquals(ShortArray(out.size).also { PcmMetronome.mix(it, 0, MetronomeSettings(enabled = true)) }, out)

        // Turns the metronome out of the monitor as well, leaving nothing to hear.
        option("Метроном при записи")
        synchronized(played) { played.reset() }
        // An edit during the take refreshes the studio; the clicks stay out.
        record(800, "Новой дорожкой") { compose.runOnUiThread { activity.recorderViewModel.renameTrack(state.tracks.first().id, "Голос") } }
        // Nothing but silence was played, even though the studio was refreshed mid-take.
        assertTrue(playedSamples().all { it == 0.toShort() })
    }

    @Test
    fun theCountInClicksItsBarsBeforeTheTakeStarts() {
        launch()
        compose.onNodeWithContentDescription("Запись").performClick()
        // One bar of count-in.
        compose.onNodeWithTag("count-in-plus").performScrollTo().performClick()
        synchronized(played) { played.reset() }
        compose.onNodeWithContentDescription("Начать запись").performClick()
        compose.onNodeWithText("Начать запись").performClick()
        // One bar of 4/4 at 120 bpm: 2 s of clicks (on the main looper's clock), then the take.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); synchronized(played) { played.size() } >= 2 * 96_000 * 2 }
        // At 1900 ms of looper time the count-in is not over, so no take has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_900))
        assertEquals(RecorderPhase.IDLE, state.phase)
        // The remaining 100 ms completes the bar's 2 s, after which the take starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        awaitPhase(RecorderPhase.RECORDING)
        // The first 90000 frames, inside the bar's 96000, compared with the metronome's clicks
        // from frame 0.
        val bar = playedSamples().copyOf(2 * 90_000)
        assertArrayEquals(ShortArray(bar.size).also { PcmMetronome.mix(it, 0, MetronomeSettings(enabled = true)) }, bar)
        stop(300)
    }

    @Test
    fun theInputGainIsInTheTakeClippedAtFullScale() {
        launch()
        compose.onNodeWithContentDescription("Запись").performClick()
        // Twelve steps of input gain, +12 dB by the comment below.
        repeat(12) { compose.onNodeWithTag("input-gain-plus").performScrollTo().performClick() }
        record(500)
        // The 12000 tone at +12 dB would peak at 47800: it is clipped, without wrapping round (a 1 kHz
        // tone crosses zero twice a millisecond).
        val samples = readWav(File(state.takes.single().audioPath!!)).second
        // The take reaches both ends of the 16-bit range and goes no further.
        assertEquals(listOf(-32_768, 32_767), listOf(samples.min().toInt(), samples.max().toInt()))
        val crossings = (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) }
        // At 48 samples per millisecond, a 1 kHz tone crosses zero twice in 48 samples, giving
        // samples.size / 24 crossings ±4; wrapping round would add more.
        assertEquals(samples.size / 24.0, crossings.toDouble(), 4.0)
    }

    @Test
    @Config(shadows = [AvailableNoiseSuppressor::class])
    fun voiceProcessingJoinsTheCaptureWhereTheDeviceHasIt() {
        launch()
        compose.onNodeWithContentDescription("Запись").performClick()
        // Only the noise suppressor is shadowed as available, so echo cancellation is shown as
        // unavailable and disabled.
        compose.onNodeWithContentDescription("Эхоподавление · недоступно на этом устройстве").performScrollTo().assertIsNotEnabled()
        option("Шумоподавление")
        compose.onNodeWithContentDescription("Начать запись").performClick()
        compose.onNodeWithText("Начать запись").performClick()
        awaitPhase(RecorderPhase.RECORDING)
        // The recorder's AudioRecord is a private field, read by reflection to get its session id.
        val session = ReflectionHelpers.getField<AudioRecord>(activity.recorderViewModel.rawAudioRecorder, "audioRecord").audioSessionId
        // The suppressor was created exactly once, on the capture's own session.
        assertEquals(listOf(session), AvailableNoiseSuppressor.sessions)
        stop(300)
    }

    @Test
    fun capturePanelChoosesDevicesAndKeepsTheCorrectionPerOutput() {
        launch()
        // Headphones get id 11, used below to build the correction's preference key.
        val headphones = audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 11, "Наушники")
        // The USB microphone gets id 2, which both the state and the recorder must report below.
        plug(audioDevice(AudioDeviceInfo.TYPE_USB_DEVICE, 2, "USB микрофон", input = true), input = true)
        plug(headphones, input = false)
        compose.onNodeWithContentDescription("Запись").performClick()
        compose.onNodeWithTag("capture-input").performClick()
        compose.onNodeWithText("Эксперимент с микрофонами").performClick()
        compose.onNodeWithText("USB микрофон").performClick()
        compose.onNodeWithTag("capture-channels").performClick()
        compose.onNodeWithText("Моно · 1 канал").performClick()
        val recorder = activity.recorderViewModel.rawAudioRecorder
        // The choice reaches both the UI state and the recorder's preferred device.
        assertEquals(listOf(2, 2), listOf(state.selectedAudioInputId, recorder.preferredDevice?.id))
        // Mono likewise reaches both the state and the recorder.
        assertEquals(listOf(CaptureChannelMode.MONO, CaptureChannelMode.MONO), listOf(state.captureChannelMode, recorder.channelMode))

        fun chooseOutput(label: String) {
            compose.onNodeWithTag("audio-output").performClick()
            compose.onNodeWithText(label).performClick()
        }
        chooseOutput("Наушники")
        // Three 5 ms steps: 15 ms for the headphones.
        repeat(3) { compose.onNodeWithTag("overdub-plus").performClick() }
        compose.onNodeWithText("Задержка наложения · Наушники").assertExists()
        chooseOutput("Системный выбор")
        // The system's choice keeps its own correction, still 0.
        assertEquals(0, state.overdubCorrectionMillis)
        chooseOutput("Наушники")
        // Choosing the headphones again brings back their 15 ms.
        assertEquals(15, state.overdubCorrectionMillis)
        // The key is built from the output's id, type and name.
        val key = OverdubCorrectionRoutePolicy.preferenceKey(11, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "Наушники")
        // The correction is stored in the app's settings preferences under that key.
        assertEquals(15, app.getSharedPreferences("magic_voice_settings", Context.MODE_PRIVATE).getInt(key, 0))
        // Unplugged, the headphones leave the system's choice with its own correction.
        plug(headphones, input = false, pluggedIn = false)
        compose.onNodeWithText("Задержка наложения · Системный выбор").assertExists()
        // No output is selected any more, and the correction is the system choice's 0.
        assertEquals(listOf(null, 0), listOf(state.selectedAudioOutputId, state.overdubCorrectionMillis))

        repeat(2) { compose.onNodeWithTag("av-offset-minus").performClick() }
        // Two steps give -20 ms, and this offset is saved with the project, not with the output.
        assertEquals(-20L, savedProject().audioVideoOffsetMillis)
    }

    @Test
    fun metronomePreviewClicksTheTempoKeptWithTheProject() {
        launch()
        compose.onNodeWithContentDescription("Запись").performClick()
        compose.onNodeWithTag("metronome-tempo").performScrollTo().performClick()
        // Sets the tempo slider to 150.
        compose.onNodeWithTag("metronome-tempo-slider").performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        // Lowers the beats per bar from 4 to 3.
        compose.onNodeWithTag("metronome-numerator-minus").performClick()
        // Makes beat index 1 accented, as the expected list [true, true, false] shows.
        compose.onNodeWithTag("metronome-accent-1").performClick()
        compose.onNodeWithTag("metronome-volume-slider").performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        synchronized(played) { played.reset() }
        compose.onNodeWithText("Прослушать").performClick()
        // The preview plays in real time, so this sleep sets how much of it is collected.
        Thread.sleep(1_500)
        compose.onNodeWithText("Остановить прослушивание").performClick()
        assertFalse(state.metronomePreviewPlaying)

        // The preview is the metronome alone: 150 bpm in 3/4 with beats 1 and 2 accented, at full volume.
        val out = playedSamples()
        // At 150 bpm a beat lasts 0.4 s, or 19200 frames; the output must hold more than two beats
        // of stereo frames.
        assertTrue("only ${out.size / 2} frames", out.size > 2 * 19_200 * 2)
        val settings = MetronomeSettings(true, 150, 100, 3, 4, listOf(true, true, false))
        assertArrayEquals(ShortArray(out.size).also { PcmMetronome.mix(it, 0, settings) }, out)
        // The preview's settings are also saved as the project's tempo.
        assertEquals(ProjectTempo(150, 0, 3, 4, listOf(true, true, false)), savedProject().tempo)
    }

    @Test
    fun recoversAnInterruptedRecordingWhenTheAppStarts() {
        // What a capture killed mid-take leaves: its PCM, no WAV header yet, and the format sidecar.
        val pcm = File(app.filesDir, "recordings/take-1000-capture-v1.pcm").apply { parentFile!!.mkdirs() }
        // The sidecar records one channel, so the recovered WAV is mono.
        CaptureFormatMetadata.writeAtomically(pcm, CaptureFormat(channelCount = 1))
        // 4800 samples, 100 ms of mono: a sawtooth with a 48-sample period running from -12000 to
        // 11500.
        val audio = ShortArray(4_800) { (it % 48 * 500 - 12_000).toShort() }
        // Written as 16-bit little-endian bytes, with no header.
        pcm.writeBytes(ByteBuffer.allocate(audio.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(audio) }.array())
        // Launching after the files are planted makes recovery run at startup.
        launch()
        compose.onNodeWithText("Восстановлено прерванных записей: 1").assertExists()
        compose.onNodeWithText("Хорошо").performClick()
        // The recovered take holds exactly the planted samples.
        assertArrayEquals(audio, readWav(File(state.takes.single().audioPath!!)).second)
    }

    @Test
    fun refusingTheMicrophoneDropsTheTakeWithAMessage() {
        launch(grantMicrophone = false)
        compose.onNodeWithContentDescription("Начать запись").performClick()
        compose.onNodeWithText("Начать запись").performClick()
        // The denied permission left a request on the activity, read back here.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // Feeds the user's refusal back to the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("Для записи нужны разрешения микрофона и камеры").assertExists()
        compose.onNodeWithText("Начать запись").assertDoesNotExist()
        // The refused take leaves no draft and starts no capture service.
        assertEquals(null, state.recordingDraft)
        assertEquals(null, shadowOf(app).nextStartedService)
        // Granted later in the system's settings, the grants count once the app is back: a video take
        // then opens the camera, which CameraX finds missing here.
        compose.onNodeWithText("Хорошо").performClick()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Passing through CREATED to RESUMED makes the app see the new grants.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithContentDescription("Запись").performClick()
        compose.onNodeWithText("Видео").performClick()
        // Idling the main looper lets the camera's coroutines run until the view model reports
        // CameraX's error.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); state.errorMessage?.startsWith("No available camera") == true }
    }
}

/** A device with noise suppression: the sessions it was asked to join (SDK 35's AudioEffect has no shadow here). */
@Implements(NoiseSuppressor::class)
class AvailableNoiseSuppressor {
    companion object {
        /**
         * Filled by every create call.
         */
        val sessions = mutableListOf<Int>()
        @JvmStatic @Implementation fun isAvailable() = true
        /**
         * Records the session and returns no effect object; the test checks only the session.
         */
        @JvmStatic @Implementation fun create(session: Int): NoiseSuppressor? = null.also { sessions += session }
    }
}
