/*
 * Renders short projects through FinalizationAudioRenderer and checks the loudness it reports
 * before and after against the level actually written to the output WAV. Each project holds one
 * generated mono take. The social snapshot targets -14 LUFS while keeping the true peak at or
 * under -1 dBTP, and the preserve profile applies no gain at all.
 */
package ru.prirorio.voice.export

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.prirorio.voice.capture.WavHeader
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake

class FinalizationAudioRendererTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val seconds = 4

    /** A project with one mono take: a 1 kHz sine at [dbfs], plus a 2 ms burst at [burstDbfs] each second. */
    private fun project(dbfs: Double, burstDbfs: Double? = null): StudioProject {
        // 192,000 frames of 16-bit mono, two bytes each.
        val frames = 48_000 * seconds
        val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            // A burst is 96 frames, 2 ms, starting half a second into each second.
            val burst = burstDbfs != null && i % 48_000 in 24_000 until 24_096
            // dBFS to amplitude: -30 gives about 0.0316 and -10 about 0.316.
            val amplitude = 10.0.pow((if (burst) burstDbfs!! else dbfs) / 20)
            // The sample is scaled by 32,767 to 16 bits. The burst keeps the same sine phase and
            // only changes the amplitude.
            pcm.putShort((amplitude * sin(2 * PI * 1000.0 * i / 48_000) * 32767).toInt().toShort())
        }
        val wav = folder.newFile("take.wav")
        // The header is for that many data bytes at 48 kHz, one channel and 16 bits, and the PCM
        // follows it.
        wav.writeBytes(WavHeader.create(frames * 2L, 48_000, 1, 16) + pcm.array())
        val take = StudioTake("take", wav.path, null, seconds * 1000L, 0L, seconds * 1000L, createdAtEpochMillis = 1L)
        return StudioProject("p", "Проект", 1L, listOf(take))
    }

    /** Sample peak of the output WAV in dBFS, leaving out the first and last 100 ms. */
    private fun peakDbfs(wav: File): Double {
        // Skips the 44-byte header and reads 4 s of 16-bit stereo, 768,000 bytes, so the output is
        // read as two channels.
        val samples = ByteBuffer.wrap(wav.readBytes(), 44, 48_000 * seconds * 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // 9,600 samples are 4,800 stereo frames, the 100 ms left out at each end.
        val peak = (9_600 until samples.limit() - 9_600).maxOf { abs(samples[it].toInt()) }
        return 20 * log10(peak / 32767.0)
    }

    private fun render(snapshot: FinalizationSnapshot) =
        FinalizationAudioRenderer().render(snapshot, File(folder.root, "final.wav"))

    @Test
    fun socialProfileBringsAQuietTakeToMinus14Lufs() {
        val result = render(SocialMasterAudioSnapshot.forProject(project(-30.0)))

        assertEquals(-30f, result.before.integratedLufs, 0.5f)
        assertEquals(-30f, result.before.truePeakDb, 0.5f)
        // The gain is the whole gap to -14 LUFS, about +16 dB here.
        assertEquals(-14f - result.before.integratedLufs, result.appliedGainDb, 0.01f)
        assertEquals(-14f, result.after.integratedLufs, 0.1f)
        // Before rendering, the sine's true peak equals its loudness at -30, so the same gain
        // lifts the peak to about -14 dBTP.
        assertEquals(-14f, result.after.truePeakDb, 0.5f)
        assertEquals(-14.0, peakDbfs(result.file), 0.5)
    }

    @Test
    fun socialGainIsHeldBackWhenItWouldPushThePeakOverMinus1Dbtp() {
        // -30 dBFS with -10 dBFS bursts: the ~+16 dB loudness gain would put the peak near +6 dBTP.
        val result = render(SocialMasterAudioSnapshot.forProject(project(-30.0, burstDbfs = -10.0)))

        // With a -10 dBTP burst and a +16 dB gain, -1 + 10 - 16 = -7 dB is held back. The reported
        // appliedGainDb therefore leaves out this reduction.
        val heldBackDb = -1f - result.before.truePeakDb - result.appliedGainDb
        assertTrue("held back $heldBackDb dB", heldBackDb < -5f)
        assertEquals(-1f, result.after.truePeakDb, 0.01f)
        // Holding back lowers the loudness by the same amount, to about -21 LUFS.
        assertEquals(result.before.integratedLufs + result.appliedGainDb + heldBackDb, result.after.integratedLufs, 0.2f)
        assertEquals(-1.0, peakDbfs(result.file), 0.3)
    }

    @Test
    fun preserveProfileKeepsTheLevel() {
        val source = project(-30.0)
        val snapshot = ProjectExportSelection.finalizationSnapshot(
            source.copy(exportFinalization = ExportFinalizationSettings(loudnessProfile = LoudnessProfile.PRESERVE))
        )
        val result = render(snapshot)

        // PRESERVE applies exactly zero gain.
        assertEquals(0f, result.appliedGainDb, 0f)
        assertEquals(result.before.integratedLufs, result.after.integratedLufs, 0.05f)
        assertEquals(-30.0, peakDbfs(result.file), 0.5)
    }
}
