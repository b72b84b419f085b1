package ru.prirorio.voice.capture

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import ru.prirorio.voice.readWav

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingControllerTest.ToneMicrophone::class])
class RecordingControllerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Robolectric's ShadowAudioRecord reports no routed device, so the recorder's route check
     * could never settle. This stand-in for it routes to the preferred device and plays a 1 kHz
     * sine (amplitude 12000) in real time.
     */
    @Implements(AudioRecord::class)
    class ToneMicrophone {
        @RealObject private lateinit var record: AudioRecord
        private var frame = 0L

        @Implementation fun native_setInputDevice(deviceId: Int) = true

        @Implementation fun getRoutedDevice(): AudioDeviceInfo? = record.preferredDevice

        // Robolectric's audio service lists no configurations (null, which AudioRecord iterates).
        @Implementation fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null

        @Implementation
        fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (!blocking) return 0 // nothing buffered yet when the route is probed
            Thread.sleep(size / 96L) // real time: mono 16-bit PCM at 48 kHz is 96 bytes per ms
            for (sample in 0 until size / 2) {
                val value = (12_000 * sin(2 * PI * 1_000 * frame++ / 48_000)).roundToInt()
                data[offset + sample * 2] = value.toByte()
                data[offset + sample * 2 + 1] = (value shr 8).toByte()
            }
            return size / 2 * 2
        }

        companion object {
            @JvmStatic @Implementation
            fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, format: Int) = 3_840 * channelCount
        }
    }

    @Test
    fun recordsTheMicrophoneToneIntoAWav() {
        val context = RuntimeEnvironment.getApplication()
        // AudioDeviceInfoBuilder makes output ports only: an input type maps to TYPE_UNKNOWN, the
        // role is not "source" and the channel masks are null. Its port becomes a mono built-in mic.
        val mic = AudioDeviceInfoBuilder.newBuilder().build()
        val port = ReflectionHelpers.getField<Any>(mic, "mPort")
        mapOf(
            "mType" to AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC),
            "mRole" to AudioPort.ROLE_SOURCE,
            "mChannelMasks" to intArrayOf(AudioFormat.CHANNEL_IN_MONO),
            "mChannelIndexMasks" to intArrayOf(),
        ).forEach { (field, value) -> ReflectionHelpers.setField(port, field, value) }
        shadowOf(context.getSystemService(AudioManager::class.java)).setInputDevices(listOf(mic))
        val controller = RecordingController(
            CaptureSourcePolicy.select(unprocessedSupported = false),
            folder.newFolder("recordings"),
            AndroidRawAudioRecorder(context),
            SystemClock::elapsedRealtime,
        )

        val started = controller.start()
        assertTrue("$started", started is RecorderState.Recording)
        Thread.sleep(300)
        val ready = controller.stop() as RecorderState.Ready

        val (channels, samples) = readWav(ready.wavFile)
        assertEquals(1, channels)
        assertTrue("only ${samples.size} samples", samples.size >= 4_800)
        assertEquals(samples.size * 1_000L / 48_000, ready.durationMillis)
        // A 1 kHz tone rises through zero once every 48 samples and peaks at its amplitude.
        val rising = (1 until samples.size).count { samples[it - 1] < 0 && samples[it] >= 0 }
        assertEquals(samples.size / 48.0, rising.toDouble(), 1.0)
        assertEquals(12_000, samples.maxOf { it.toInt() })
    }
}
