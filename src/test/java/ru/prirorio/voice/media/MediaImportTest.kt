/*
 * Drives the import flow of the running app under Robolectric and Compose. Files are written to
 * the cache, handed back through the system document picker, and decoded by shadowed extractors
 * and codecs, and the resulting takes are read from the view model's state. DeviceExtractor ties a
 * file's bytes to the track it reports, file() registers those bytes, and decoder() installs a
 * codec that copies input to output; devices() resets the registrations before each test. A
 * separate helper calls ImportedAudioDecoder directly to check sample conversion and the space
 * check without the UI.
 */
package ru.prirorio.voice.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

/**
 * Native graphics mode lets the PNG be encoded and decoded for real. DeviceExtractor replaces the
 * stock extractor shadow.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MediaImportTest.DeviceExtractor::class])
class MediaImportTest {
    /**
     * The device's extractor as this run sets it up: a file with bytes given to [tracks] has that
     * one track (the importer reads copies of the picked files, at paths it makes up itself).
     */
    @Implements(MediaExtractor::class)
    class DeviceExtractor : ShadowMediaExtractor() {
        /**
         * Looks up the file's whole content as a key and registers the matching track for this
         * path, then lets the Robolectric extractor open it. A file whose content is not
         * registered gets no track.
         */
        @Implementation
        override fun setDataSource(path: String) {
            // ISO-8859-1 maps each byte to one char, so any bytes make an exact key. Because the
            // entry is removed, each registration is used once.
            tracks.remove(String(File(path).readBytes(), Charsets.ISO_8859_1))
                ?.let { (format, data) -> addTrack(DataSource.toDataSource(path), format, data) }
            super.setDataSource(path)
        }

        /**
         * Shared across instances and tests, which is why devices() clears it.
         */
        companion object { val tracks = mutableMapOf<String, Pair<MediaFormat, ByteArray>>() }
    }

    /**
     * Starts MainActivity for each test, and the studio UI is reached through it.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Picked files are written here. It is lazy because the activity exists only once the rule has
     * started.
     */
    private val dir by lazy { File(app.activity.cacheDir, "picked").apply { mkdirs() } }

    /**
     * 48 kHz audio with the given channel count. The PCM encoding defaults to 16-bit.
     */
    private fun format(mime: String, channels: Int, encoding: Int = AudioFormat.ENCODING_PCM_16BIT) =
        MediaFormat.createAudioFormat(mime, 48_000, channels).apply { setInteger(MediaFormat.KEY_PCM_ENCODING, encoding) }
    /**
     * 16-bit little-endian PCM, which the copying decoder hands on unchanged.
     */
    private fun shortBytes(samples: ShortArray) =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach(::putShort) }.array()
    private fun floatBytes(samples: FloatArray) =
        ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach(::putFloat) }.array()

    /** A picked file [name] holding [content], whose one track decodes to [pcm]. */
    private fun file(name: String, content: ByteArray, format: MediaFormat? = null, pcm: ByteArray = ByteArray(0)) =
        File(dir, name).apply { writeBytes(content); format?.let { DeviceExtractor.tracks[String(content, Charsets.ISO_8859_1)] = it to pcm } }

    /** A decoder of [mime] that hands each whole sample on as it is, once [gate] opens. */
    private fun decoder(mime: String, gate: CountDownLatch = CountDownLatch(0)) = ShadowMediaCodec.addDecoder(
        mime, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> gate.await(10, TimeUnit.SECONDS); output.put(input) },
    )

    /**
     * Each test starts with no content registrations and with raw PCM and AAC decoders installed.
     * FLAC is added only by the test that needs it.
     */
    @Before
    fun devices() {
        DeviceExtractor.tracks.clear()
        listOf(MediaFormat.MIMETYPE_AUDIO_RAW, MediaFormat.MIMETYPE_AUDIO_AAC).forEach { decoder(it) }
    }

    private fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Read anew on each access, so it reflects the state after the last wait.
     */
    private val state get() = app.activity.recorderViewModel.uiState

    /** Opens the studio, taps "Импорт" and answers the system picker with [files]. */
    private fun pick(vararg files: File) {
        // Waits up to 20 s for the project "Моя запись". If the projects screen is showing,
        // tapping the project opens the studio.
        app.waitUntil(20_000) { shown("Моя запись") }
        if (shown("Проекты")) app.onNodeWithText("Моя запись").performClick()
        app.onNodeWithContentDescription("Импорт").performClick()
        // The picker is not run. Robolectric records the intent, which is answered by hand below.
        val picker = shadowOf(app.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The first URI makes the ClipData and the rest are added as items, the form a
        // multi-select result takes.
        val uris = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = uris })
        // Waits for the import dialog, which lists the picked files.
        app.waitUntil { shown("Импорт") }
    }

    @Test
    fun importsWavSecondAudioAndPngInOneGoOneTrackOfEachKind() {
        // 4,800 mono samples are 100 ms at 48 kHz: a ramp from -10,000 in steps of 100.
        val mono = ShortArray(4_800) { (it % 200 * 100 - 10_000).toShort() }
        // 9,600 samples are 4,800 stereo frames, also 100 ms, with left and right differing in
        // sign.
        val stereo = ShortArray(9_600) { (if (it % 2 == 0) it else -it).toShort() }
        val wav = writeMonoWav(File(dir, "take.wav"), mono)
        // The WAV's own bytes are the key, so the extractor reports one raw track that decodes to
        // mono.
        file(wav.name, wav.readBytes(), format(MediaFormat.MIMETYPE_AUDIO_RAW, 1), shortBytes(mono))
        // The text is only a key. The AAC decoder here copies samples through, so stereo PCM comes
        // out.
        val m4a = file("voice.m4a", "aac frames".toByteArray(), format(MediaFormat.MIMETYPE_AUDIO_AAC, 2), shortBytes(stereo))
        val png = File(dir, "cover.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pick(wav, m4a, png)
        // "В одну дорожку" puts all the picked audio on one track.
        app.onNodeWithText("В одну дорожку").performClick()
        app.waitUntil(20_000) { shown("Картинки 1") }
        app.onNodeWithText("Звук 1").assertExists()

        // 100 ms each, one after another on one track; the picture lasts as long as both.
        val takes = state.takes.associateBy { it.fileName }
        assertEquals(
            mapOf("0-audio.wav" to "Звук 1 0+100", "1-audio.wav" to "Звук 1 100+100", "2-image.png" to "Картинки 1 0+200"),
            takes.mapValues { (_, take) -> "${take.trackName} ${take.offsetMillis}+${take.playbackDurationMillis}" },
        )
        // Reads each take's audio file back as its channel count and samples.
        val samples = { name: String -> readWav(File(takes.getValue(name).audioPath!!)).let { (channels, pcm) -> channels to pcm.toList() } }
        assertEquals(1 to mono.toList(), samples("0-audio.wav"))
        assertEquals(2 to stereo.toList(), samples("1-audio.wav"))
        // The picture keeps its 4×2 size.
        assertEquals(4 to 2, BitmapFactory.decodeFile(takes.getValue("2-image.png").imagePath).let { it.width to it.height })
    }

    @Test
    fun unreadableFileGivesTheImportersMessageAndCancelLeavesNothing() {
        // Nothing is registered for this content, so the extractor finds no track.
        pick(file("broken.mp3", "not audio".toByteArray()))
        app.onNodeWithText("В разные дорожки").performClick()
        // The importer's own unsupported-format message is shown.
        app.waitUntil(20_000) { shown("Формат файла не поддерживается на этом устройстве") }
        app.onNodeWithText("Хорошо").performClick()

        // The FLAC decoder blocks on this gate, holding the import midway so it can be cancelled.
        val gate = CountDownLatch(1)
        decoder(MediaFormat.MIMETYPE_AUDIO_FLAC, gate)
        pick(file("slow.flac", "flac".toByteArray(), format(MediaFormat.MIMETYPE_AUDIO_FLAC, 1), shortBytes(ShortArray(4_800))))
        app.onNodeWithText("В одну дорожку").performClick()
        app.waitUntil(10_000) { shown("Импорт 1 из 1") }
        app.onNodeWithText("Отменить").performClick()
        // Released after the cancel so the decoding thread does not stay blocked. The wait below
        // gives it time to clean up.
        gate.countDown()
        // Partial files under imports must be gone, and a folder that does not exist also counts
        // as empty.
        app.waitUntil(10_000) { File(app.activity.filesDir, "imports").list().isNullOrEmpty() }
        // No dialog, no take and no progress are left behind.
        assertTrue(!shown("Импорт") && state.takes.isEmpty() && state.importProgress == null)
    }

    /**
     * Gives each decode() call within a test its own source file.
     */
    private var decoded = 0
    private fun decode(format: MediaFormat, data: ByteArray, checkSpace: () -> Unit = {}): Pair<Int, List<Short>> {
        decoder(format.getString(MediaFormat.KEY_MIME)!!)
        // The track is registered directly by path below, not through DeviceExtractor, so the
        // content only needs to exist.
        val source = File(dir, "in-${decoded++}").apply { writeText(path) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.path), format, data)
        val pcm = File("${source.path}.pcm")
        // runBlocking is needed because decode suspends. The PCM goes to [pcm] as 16-bit
        // little-endian, and the returned value is the channel count kept.
        val channels = runBlocking { ImportedAudioDecoder.decode(source, pcm, null, checkSpace) }
        val buffer = ByteBuffer.wrap(pcm.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        return channels to List(buffer.remaining() / 2) { buffer.getShort() }
    }

    @Test
    fun decoderKeepsStereoScalesFloatMixesManyChannelsAndHeedsTheSpaceCheck() {
        val raw = MediaFormat.MIMETYPE_AUDIO_RAW
        // 16-bit stereo stays as it is.
        val stereo = ShortArray(96) { (if (it % 2 == 0) 1_000 else -2_000).toShort() }
        assertEquals(2 to stereo.toList(), decode(format(raw, 2), shortBytes(stereo)))
        // Float becomes 16-bit: 0.5 is 16384, -1 is -32768, 1 is clamped to 32767, NaN is silence.
        val float = FloatArray(48) { floatArrayOf(0.5f, -1f, 1f, Float.NaN)[it % 4] }
        // 48 float samples in mono, with the pattern repeating every four.
        assertEquals(1 to List(48) { listOf<Short>(16_384, -32_768, 32_767, 0)[it % 4] }, decode(format(raw, 1, AudioFormat.ENCODING_PCM_FLOAT), floatBytes(float)))
        // More than two channels are mixed to their mean in mono.
        val quad = ShortArray(192) { shortArrayOf(100, 200, 300, 1_000)[it % 4] }
        // (100 + 200 + 300 + 1,000) / 4 = 400. 192 samples are 48 frames of four channels.
        assertEquals(1 to List<Short>(48) { 400 }, decode(format(raw, 4), shortBytes(quad)))
        // Running out of space stops the decoding with the importer's message.
        val full = assertThrows(IllegalStateException::class.java) {
            // error() throws IllegalStateException, and the same type and message reach the
            // caller.
            decode(format(raw, 2), shortBytes(stereo)) { error("Недостаточно свободного места для импорта") }
        }
        assertEquals("Недостаточно свободного места для импорта", full.message)
    }

    @Test
    fun aChosenFileIsTakenOffTheListBeforeTheImport() {
        val mono = ShortArray(4_800) { 1_000 }
        val wav = writeMonoWav(File(dir, "take.wav"), mono)
        file(wav.name, wav.readBytes(), format(MediaFormat.MIMETYPE_AUDIO_RAW, 1), shortBytes(mono))
        // The broken file is picked together with a good one.
        pick(wav, file("broken.mp3", "not audio".toByteArray()))
        app.onNodeWithText("take.wav").assertExists()
        // Each listed file has a remove button named after it.
        app.onNodeWithContentDescription("Убрать broken.mp3").performClick()
        app.onNodeWithText("broken.mp3").assertDoesNotExist()
        app.onNodeWithText("В одну дорожку").performClick()
        app.waitUntil(20_000) { state.takes.isNotEmpty() }
        // Only the WAV was imported, as index 0, and the removed file left no error.
        assertEquals(listOf("0-audio.wav") to null, state.takes.map { it.fileName } to state.errorMessage)
    }
}
