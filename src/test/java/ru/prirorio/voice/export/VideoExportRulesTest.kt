/*
 * Checks MP4 export rules that depend on Android and media3 classes, run under Robolectric. It
 * covers probing video sources into an ExportSourceProfile through the shadowed MediaExtractor,
 * turning mosaic windows into pixel bounds, and padding PCM to whole AAC frames in
 * AacFramePaddingAudioProcessor. Formats are registered with ShadowMediaExtractor by path, so no
 * media files are needed on disk.
 */
package ru.prirorio.voice.export

import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.Size
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.MediaSource
import ru.prirorio.voice.project.MosaicContent
import ru.prirorio.voice.project.MosaicPoint
import ru.prirorio.voice.project.MosaicWindow
import ru.prirorio.voice.project.StudioClip
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackKind

@RunWith(AppTestRunner::class)
/** Rules of the MP4 export that need Android's classes: media3's and MediaExtractor. */
class VideoExportRulesTest {
    /**
     * Registers one track with this format and empty sample data for [path]. Width and height are
     * set only when given, so a format can lack either one.
     */
    private fun video(path: String, mime: String, width: Int? = null, height: Int? = null) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            width?.let { setInteger(MediaFormat.KEY_WIDTH, it) }
            height?.let { setInteger(MediaFormat.KEY_HEIGHT, it) }
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(0))
    }

    @Test
    fun countsEachVideoPathOnceByCodecWithTheLargestSizeAndTheFilesThatFailToProbe() {
        video("/avc.mp4", MediaFormat.MIMETYPE_AUDIO_AAC)
        video("/avc.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280)
        video("/hevc.mp4", MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080)
        // VP9 with a width and no height.
        video("/vp9.mp4", MediaFormat.MIMETYPE_VIDEO_VP9, 3840)
        video("/sound.mp4", MediaFormat.MIMETYPE_AUDIO_AAC)
        // The largest size of all, which must not count because only an audio clip uses this file.
        video("/unused.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 4000, 4000)
        // /unknown.mp4 has no registered track, so probing it fails.
        val paths = listOf("/avc.mp4", "/avc.mp4", "/hevc.mp4", "/vp9.mp4", "/sound.mp4", "/unknown.mp4", "/unused.mp4")
        val sources = paths.mapIndexed { index, path -> MediaSource("s$index", "/a.wav", path, 1_000L, 1L) }
        // Two sources share avc.mp4; the last source only has an audio clip, so it is not probed.
        val clips = sources.map { source ->
            val kind = if (source.videoPath == "/unused.mp4") ClipMediaKind.AUDIO else ClipMediaKind.VIDEO
            // Audio clips go on the sound track and video clips on the picture track.
            StudioClip("c-${source.id}", source.id, if (kind == ClipMediaKind.AUDIO) "sound" else "picture", 0L, 1_000L, 0L, mediaKind = kind)
        }
        // avc.mp4 must count once even though two sources name it. maxHeight has to come from
        // avc.mp4's 1280, because vp9 has no height and unused.mp4 is not probed.
        val project = StudioProject(
            "p", "P", 1L, sources,
            listOf(StudioTrack("picture", "Видео", TrackKind.VIDEO, order = 0), StudioTrack("sound", "Звук", TrackKind.AUDIO, order = 0)),
            clips,
        )
        // vp9 counts for its width only; a file without video and one that cannot be read fail.
        assertEquals(ExportSourceProfile(avcInputs = 1, hevcInputs = 1, maxWidth = 3840, maxHeight = 1280, probeFailures = 2), ExportSourceProfile.inspect(project))
    }

    @Test
    fun mosaicWindowBoundsTakeHalfTheBorderAndAPixelAndStayOnTheCanvas() {
        // Points come as x,y pairs in fractions of the canvas.
        fun window(vararg xy: Float) = MosaicWindow("w", xy.toList().chunked(2) { MosaicPoint(it[0], it[1]) }, null, MosaicContent())
        val size = Size(1080, 1920)
        // The middle of the canvas with a 0.01 border: 5.4 + 1 px more each way, out to whole pixels.
        val middle = window(0.25f, 0.25f, 0.75f, 0.25f, 0.75f, 0.75f, 0.25f, 0.75f)
        // Bounds are left, top, right, bottom. For x: 270 − 6.4 = 263.6 goes down to 263, and 810
        // + 6.4 = 816.4 goes up to 817. For y, 480 and 1,440 move by the same 6.4 to 473 and
        // 1,447.
        assertEquals(MosaicPixelBounds(263, 473, 817, 1447), MosaicPixelBounds.from(middle, size, 0.01f, false))
        // With the last flag set, the window covers the whole canvas whatever its points.
        assertEquals(MosaicPixelBounds(0, 0, 1080, 1920), MosaicPixelBounds.from(middle, size, 0.01f, true))
        // The left half is cut at the canvas edge; a window off the canvas keeps its last pixel.
        assertEquals(MosaicPixelBounds(0, 0, 541, 1920), MosaicPixelBounds.from(window(0f, 0f, 0.5f, 0f, 0.5f, 1f, 0f, 1f), size, 0f, false))
        // Three points, all beyond the bottom-right corner.
        val off = MosaicPixelBounds.from(window(1.5f, 1.5f, 2f, 1.5f, 2f, 2f), size, 0f, false)
        // The bounds are clamped to the last column and row, so they never collapse to zero size.
        assertEquals(MosaicPixelBounds(1079, 1919, 1080, 1920), off)
        assertEquals(1 to 1, off.width to off.height)
    }

    @Test
    fun aacPaddingPassesPcmAndCompletesTheLastFrameWithSilence() {
        val processor = AacFramePaddingAudioProcessor()
        // 44.1 kHz stereo 16-bit is refused, while 48 kHz below is accepted.
        assertThrows(AudioProcessor.UnhandledAudioFormatException::class.java) {
            processor.configure(AudioProcessor.AudioFormat(44_100, 2, C.ENCODING_PCM_16BIT))
        }
        processor.configure(AudioProcessor.AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        // flush makes the configured format active before any input is queued.
        processor.flush(AudioProcessor.StreamMetadata.DEFAULT)
        // count stereo 16-bit frames of 4 bytes each, filled with 1,000 and flipped ready to read.
        fun frames(count: Int) = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).apply {
            repeat(count * 2) { putShort(1_000) }
            flip()
        }
        // Returns the bytes available and marks them consumed, as the next stage would.
        fun drain(): Int = processor.output.let { out -> out.remaining().also { out.position(out.limit()) } }
        // Six bytes are one and a half stereo frames, and a partial frame is refused.
        assertThrows(IllegalArgumentException::class.java) { processor.queueInput(ByteBuffer.allocateDirect(6)) }
        // 1000 + 2000 frames leave 952 of the third AAC frame: 72 frames of silence follow the end.
        processor.queueInput(frames(1_000))
        // Input passes through unchanged: 1,000 frames are 4,000 bytes.
        assertEquals(4_000, drain())
        processor.queueInput(frames(2_000))
        assertEquals(8_000, drain())
        processor.queueEndOfStream()
        // The padding has not been read yet, so the processor has not ended.
        assertFalse(processor.isEnded)
        val silence = processor.output
        // An AAC frame holds 1,024 samples per channel. 3,000 frames need 3,072 to fill whole
        // frames, so 72 frames of 4 bytes are added.
        assertEquals(72 * 4, silence.remaining())
        assertTrue((0 until silence.remaining()).all { silence.get(it) == 0.toByte() })
        silence.position(silence.limit())
        // The processor counts as ended only once the padding has been read.
        assertTrue(processor.isEnded)
    }
}
