/*
 * Covers export rules that need no media pipeline. These are: which tracks, clips, links and
 * crossfades a selection snapshot keeps; the processed WAV range render; the true-peak limiter;
 * clamping of finalization settings to a clip length; and the wording of video export failures.
 * Inputs are built in memory or in a TemporaryFolder, and the WAV test writes and reads real files
 * through writeMonoWav and readWav.
 */
package ru.prirorio.voice.export

import androidx.media3.transformer.ExportException
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.MediaSource
import ru.prirorio.voice.project.StudioClip
import ru.prirorio.voice.project.StudioCrossfade
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

class ExportRulesTest {
    /**
     * A fresh folder for each test, removed afterwards, holds the source and output WAVs.
     */
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun selectionKeepsCheckedActiveTracksAndOnlyWholeLinksAndCrossfades() {
        // voice is an audio track set to solo. cam and off are video tracks, and off is muted. v1
        // and c share link group g, and both v1→v2 and m1→m2 have crossfades.
        val project = StudioProject(
            "p", "P", 1L,
            sources = listOf(MediaSource("s", "/a.wav", "/a.mp4", 4_000L, 1L)),
            tracks = listOf(
                StudioTrack("voice", "Голос", TrackKind.AUDIO, order = 0, solo = true),
                StudioTrack("music", "Музыка", TrackKind.AUDIO, order = 1),
                StudioTrack("cam", "Камера", TrackKind.VIDEO, order = 0),
                StudioTrack("off", "Выключено", TrackKind.VIDEO, order = 1, muted = true),
            ),
            clips = listOf(
                StudioClip("v1", "s", "voice", 0L, 2_000L, 0L, linkGroupId = "g"),
                StudioClip("v2", "s", "voice", 2_000L, 4_000L, 1_500L),
                StudioClip("c", "s", "cam", 0L, 2_000L, 0L, mediaKind = ClipMediaKind.VIDEO, linkGroupId = "g"),
                StudioClip("m1", "s", "music", 0L, 2_000L, 0L),
                StudioClip("m2", "s", "music", 2_000L, 4_000L, 1_500L),
                StudioClip("o", "s", "off", 0L, 2_000L, 0L, mediaKind = ClipMediaKind.VIDEO),
            ),
            crossfades = listOf(StudioCrossfade("v1", "v2", 1_500L, 2_000L), StudioCrossfade("m1", "m2", 1_500L, 2_000L)),
        )
        // Every track checked: the solo leaves "music" out, the mute "off"; the link stays whole.
        val all = ProjectExportSelection.snapshot(project, project.tracks.map { it.id }.toSet())
        // The audio solo drops music but keeps cam, so here the solo is weighed only against the
        // other audio track.
        assertEquals(listOf("voice", "cam"), all.tracks.map { it.id })
        // v2 has no link. v1 and c keep g because both ends of the link are in the snapshot.
        assertEquals(listOf("v1" to "g", "v2" to null, "c" to "g"), all.clips.map { it.id to it.linkGroupId })
        // The music crossfade goes out with its clips, so only v1→v2 remains.
        assertEquals(listOf("v1"), all.crossfades.map { it.firstClipId })
        // Unchecking the camera cuts the link; checking inactive tracks adds nothing.
        val voice = ProjectExportSelection.snapshot(project, setOf("voice", "music", "off"))
        // music and off are checked but inactive, and cam is not checked.
        assertEquals(listOf("voice"), voice.tracks.map { it.id })
        // With c gone, v1 loses g instead of pointing at a partner that is not there.
        assertEquals(listOf("v1" to null, "v2" to null), voice.clips.map { it.id to it.linkGroupId })
    }

    @Test
    fun processedWavExporterRendersTheRangeWithTheSettings() {
        // Half a second at 2000, half at 6000; the range 250..750 ms takes a quarter of each.
        val source = writeMonoWav(File(folder.root, "take.wav"), ShortArray(48_000) { if (it < 24_000) 2_000 else 6_000 })
        val exporter = ProcessedWavExporter()
        val wav = exporter.export(source, File(folder.root, "out.wav"), 250L, 750L, EffectSettings(pan = 1f))
        val (channels, samples) = readWav(wav)
        // 500 ms is 24,000 frames. The pan makes the output stereo, which doubles the sample
        // count.
        assertEquals(2 to 24_000 * 2, channels to samples.size)
        // Hard right: nothing on the left, √2 on the right.
        assertEquals(listOf(0f, 0f), listOf(samples[6_000 * 2], samples[18_000 * 2]).map { it.toFloat() })
        // 2,000·√2 is about 2,828. The 2-unit tolerance covers rounding to 16 bits.
        assertEquals(2_000 * sqrt(2f), samples[6_000 * 2 + 1].toFloat(), 2f)
        // 6,000·√2 is about 8,485 on the right.
        assertEquals(6_000 * sqrt(2f), samples[18_000 * 2 + 1].toFloat(), 2f)
        // Both an empty range and an end past the 1,000 ms source are refused.
        for ((start, end) in listOf(500L to 500L, 0L to 1_001L)) {
            assertThrows(IllegalArgumentException::class.java) { exporter.export(source, File(folder.root, "x.wav"), start, end, EffectSettings()) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A source file that does not exist is refused with the same exception type.
            exporter.export(File(folder.root, "missing.wav"), File(folder.root, "x.wav"), 0L, 100L, EffectSettings())
        }
    }

    @Test
    fun truePeakLimiterHoldsTheCeilingBetweenSamples() {
        // A quarter-rate sine sampled at 45°: samples reach only 0.71 (-3 dBFS), the wave 1.0.
        val peaky = FloatArray(9_600) { (sin(PI / 2 * (it / 2) + PI / 4)).toFloat() }
        val limiter = TruePeakLimiter()
        // The samples stay at -3 dBFS while the measured true peak is near 0 dBTP.
        assertTrue(peaky.max() < 0.72f && limiter.measureTruePeakDbtp(peaky) > -0.5f)
        val limited = limiter.process(peaky)
        // The whole buffer is scaled so the true peak lands on -1 dBTP, an amplitude of about
        // 0.891.
        assertEquals(-1f, limiter.measureTruePeakDbtp(limited), 0.01f)
        assertEquals(limited[1] / peaky[1], limited[6] / peaky[6], 1e-6f) // one gain for the whole buffer
        // Under the ceiling the buffer passes unchanged, as a copy.
        val quiet = FloatArray(peaky.size) { peaky[it] * 0.5f }
        // At half level the true peak is about -6 dBTP, which is under the ceiling.
        assertArrayEquals(quiet, limiter.process(quiet).also { assertNotSame(quiet, it) }, 0f)
    }

    @Test
    fun finalizationSettingsAreClampedIntoTheClip() {
        // Every field out of range: the start keeps the last millisecond, the end follows it.
        val wild = ExportFinalizationSettings(9_000L, 20_000L, 5_000L, -3f, 7f, -1f, LoudnessProfile.PRESERVE)
        // Start 9,000 becomes 4,999 and end 20,000 becomes 5,000. Offset 5,000 is cut to 1,000,
        // and the three floats are held to -1, 2 and 0.
        assertEquals(ExportFinalizationSettings(4_999L, 5_000L, 1_000L, -1f, 2f, 0f, LoudnessProfile.PRESERVE), wild.sanitizedForDuration(5_000L))
        // An end before the start keeps one millisecond; no end is the clip's end.
        assertEquals(2_001L, ExportFinalizationSettings(2_000L, 1_000L).sanitizedForDuration(5_000L).trimEndMillis)
        // An offset of -4,000 is cut to -1,000, so together with the case above the offset is held
        // within ±1,000 ms.
        assertEquals(ExportFinalizationSettings(0L, 5_000L, -1_000L), ExportFinalizationSettings(audioOffsetMillis = -4_000L).sanitizedForDuration(5_000L))
        // A zero duration has no last millisecond to keep, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { ExportFinalizationSettings().sanitizedForDuration(0L) }
    }

    @Test
    fun videoExportFailuresNameMedia3sCodesAndKeepTheSources() {
        val codes = listOf(
            ExportException.ERROR_CODE_DECODER_INIT_FAILED, ExportException.ERROR_CODE_DECODING_FAILED,
            ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, ExportException.ERROR_CODE_ENCODER_INIT_FAILED,
        )
        // Each message carries its numeric code in parentheses and ends with the fixed sentence
        // saying the source recordings are unchanged.
        codes.map(VideoExportFailureMessage::forErrorCode).zip(codes).forEach { (message, code) ->
            assertTrue(message, "($code)" in message && message.endsWith("Исходные записи не изменены."))
        }
        // A frame processing failure gets the general message, with no code in it.
        assertEquals(
            "Не удалось собрать MP4. Исходные записи не изменены.",
            VideoExportFailureMessage.forErrorCode(ExportException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED),
        )
    }
}
