package ru.prirorio.voice

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioPort
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's ShadowAudioRecord reports no routed device, so the recorder's route check could
 * never settle. This stand-in for it routes to the preferred device and plays a 1 kHz sine
 * (amplitude 12000) in real time.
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
        // 4800 bytes sleep 50 ms.
        Thread.sleep(size / 96L) // real time: mono 16-bit PCM at 48 kHz is 96 bytes per ms
        for (sample in 0 until size / 2) {
            // 1 kHz at 48 kHz is 48 samples per period. `frame` carries over between reads, so the
            // phase runs on unbroken. At frame 12, sin(π/2) = 1, giving exactly 12000.
            val value = (12_000 * sin(2 * PI * 1_000 * frame++ / 48_000)).roundToInt()
            // Little-endian: low byte first, then high.
            data[offset + sample * 2] = value.toByte()
            data[offset + sample * 2 + 1] = (value shr 8).toByte()
        }
        // An odd trailing byte is left out; only whole samples are counted as read.
        return size / 2 * 2
    }

    companion object {
        @JvmStatic @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, format: Int) = 3_840 * channelCount
    }
}

/** Hands the engine's 16-bit writes to Robolectric's ShadowAudioTrack, which shadows byte writes only. */
@Implements(AudioTrack::class)
open class ShortWritingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected open fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(data, offset, size)
        // The byte count written is turned back into a sample count.
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
    }
}

/** ShortWritingAudioTrack at the pace of a 48 kHz stereo device; its audio data listeners hear the writes. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShortWritingAudioTrack() {
    @Implementation
    override fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // 9600 samples sleep 100 ms.
        Thread.sleep(size / 96L) // stereo: 96 samples per ms
        return super.native_write_short(data, offset, size, format, blocking)
    }
}

/**
 * A device with its own [id] and [name]. AudioDeviceInfoBuilder makes output ports only (all with
 * id 0): for an [input] its port becomes a mono source of that type.
 */
fun audioDevice(type: Int, id: Int, name: String, input: Boolean = false): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(device, "mPort")
    // The id is held on the port's handle, not on the port.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    ReflectionHelpers.setField(port, "mName", name)
    ReflectionHelpers.setField(port, "mRole", if (input) AudioPort.ROLE_SOURCE else AudioPort.ROLE_SINK)
    if (input) mapOf(
        "mType" to AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type),
        "mChannelMasks" to intArrayOf(AudioFormat.CHANNEL_IN_MONO),
        "mChannelIndexMasks" to intArrayOf(),
    ).forEach { (field, value) -> ReflectionHelpers.setField(port, field, value) }
    return device
}

/** 16-bit little-endian PCM bytes as samples. */
fun shorts(bytes: ByteArray): ShortArray =
    ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

/** [samples] hold ToneMicrophone's tone: rising through zero once every 48 samples (give or take a pause's seam), peaking at 12000. */
fun assertHoldsTone(samples: ShortArray) {
    // 4800 samples is 100 ms, or about 100 rising zero crossings.
    assertTrue("only ${samples.size} samples", samples.size >= 4_800)
    val rising = (1 until samples.size).count { samples[it - 1] < 0 && samples[it] >= 0 }
    assertEquals(samples.size / 48.0, rising.toDouble(), 2.0)
    assertEquals(12_000, samples.maxOf { it.toInt() })
}

/** Goertzel magnitude of [hz] over a Hann-windowed slice of 48 kHz samples. */
fun magnitude(x: FloatArray, hz: Double): Double {
    val coeff = 2 * cos(2 * PI * hz / 48_000)
    var s1 = 0.0
    var s2 = 0.0
    x.forEachIndexed { i, v ->
        val w = 0.5 - 0.5 * cos(2 * PI * i / (x.size - 1))
        val s = v * w + coeff * s1 - s2
        s2 = s1
        s1 = s
    }
    // Squared magnitude of the Goertzel state after the last sample, then its root.
    return sqrt(s1 * s1 + s2 * s2 - coeff * s1 * s2)
}
