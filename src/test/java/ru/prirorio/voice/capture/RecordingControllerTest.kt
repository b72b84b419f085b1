/*
 * Records from the shadowed ToneMicrophone through a real RecordingController and
 * AndroidRawAudioRecorder, then reads the finished WAV back. The test checks its channel count,
 * its duration against the sample count, and that the 1 kHz tone survived.
 */
package ru.prirorio.voice.capture

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.ToneMicrophone
import ru.prirorio.voice.assertHoldsTone
import ru.prirorio.voice.audioDevice
import ru.prirorio.voice.readWav

@RunWith(AppTestRunner::class)
@Config(shadows = [ToneMicrophone::class])
class RecordingControllerTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun recordsTheMicrophoneToneIntoAWav() {
        val context = RuntimeEnvironment.getApplication()
        val mic = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Микрофон", input = true)
        // With the built-in mic listed as an input device, the recorder has a device to prefer and
        // route to.
        shadowOf(context.getSystemService(AudioManager::class.java)).setInputDevices(listOf(mic))
        val controller = RecordingController(
            CaptureSourcePolicy.select(unprocessedSupported = false),
            folder.newFolder("recordings"),
            AndroidRawAudioRecorder(context),
            SystemClock::elapsedRealtime,
        )

        // The state is interpolated into the failure message, so a non-recording result shows what
        // was returned.
        val started = controller.start()
        assertTrue("$started", started is RecorderState.Recording)
        // About 300 ms of capture gives roughly 14 400 samples, well above the 4 800 that
        // assertHoldsTone needs.
        Thread.sleep(300)
        val ready = controller.stop() as RecorderState.Ready

        val (channels, samples) = readWav(ready.wavFile)
        assertEquals(1, channels)
        // The duration is derived from the sample count; for example, 14 400 samples × 1 000 / 48
        // 000 = 300 ms.
        assertEquals(samples.size * 1_000L / 48_000, ready.durationMillis)
        assertHoldsTone(samples)
    }
}
