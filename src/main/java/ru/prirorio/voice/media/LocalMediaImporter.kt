/*
 * Copies each picked URI into a fresh private folder under filesDir/imports, then treats it as
 * either a still image or an audio/video container. Images are downsampled, turned upright from
 * EXIF and saved as PNG with a fixed 5_000 ms duration. Containers are probed with MediaExtractor;
 * any audio is decoded to PCM, sized to the duration and wrapped in WAV. The result is a
 * PreparedMediaBatch that owns the folder, and any failure or cancellation deletes the folder.
 * Free space is checked against a 16_777_216-byte floor while copying and decoding.
 */
package ru.prirorio.voice.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.prirorio.voice.capture.WavFileFinalizer
import ru.prirorio.voice.project.MediaSource

internal class LocalMediaImporter(private val context: Context) {
    /**
     * The picked file's name: file: URIs have no provider row, so it comes from the path; null
     * when the provider's query fails.
     */
    fun displayName(uri: Uri): String? = if (uri.scheme == "file") uri.lastPathSegment else runCatching {
        // use closes the cursor, and a cursor with no rows gives null instead of throwing.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    /** Import stays bounded by readable duration and available private storage. */
    suspend fun prepare(uris: List<Uri>, progress: (Int, Int) -> Unit): PreparedMediaBatch {
        // Set only after mkdir succeeds, so the outer catch deletes only a folder this call
        // created; null means there is nothing to clean up.
        var ownedDirectory: File? = null
        try {
            return withContext(Dispatchers.IO) {
                require(uris.isNotEmpty())
                val importsRoot = File(context.filesDir, "imports").apply { mkdirs() }
                val workingDirectory = File(importsRoot, UUID.randomUUID().toString())
                // mkdir, not mkdirs, fails if the UUID-named folder already exists, so every batch
                // starts in an empty folder it owns.
                check(workingDirectory.mkdir()) { "Не удалось создать папку импорта" }
                ownedDirectory = workingDirectory
                try {
                    val sources = uris.mapIndexed { index, uri ->
                        currentCoroutineContext().ensureActive()
                        // The callback gets a 1-based position before each copy and runs on the IO
                        // dispatcher; three URIs report (1,3), (2,3), (3,3).
                        progress(index + 1, uris.size)
                        val localInput = File(workingDirectory, "$index-original")
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            BufferedOutputStream(localInput.outputStream(), 65_536).use { output ->
                                val chunk = ByteArray(65_536)
                                while (true) {
                                    // Checking per 64 KiB chunk lets cancellation stop a large
                                    // copy, and checkSpace aborts before a write would go below
                                    // the free-space floor.
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(chunk); if (read < 0) break
                                    checkSpace(workingDirectory)
                                    output.write(chunk, 0, read)
                                }
                            }
                        } ?: error("Не удалось открыть выбранный файл")
                        // A zero-length copy is rejected before any format probing.
                        require(localInput.length() > 0L) { "Выбран пустой файл" }
                        val sourceId = "source-${UUID.randomUUID()}"
                        val mime = context.contentResolver.getType(uri)?.lowercase().orEmpty()
                        // Without a name the extension is empty and only the MIME type decides.
                        val extension = displayName(uri)?.substringAfterLast('.', "")?.lowercase().orEmpty()
                        // Either signal is enough: a video MIME type with an unknown extension
                        // still counts as a container, and so does a known extension with an empty
                        // MIME type.
                        val videoContainer = mime.startsWith("video/") ||
                            extension in setOf("mp4", "m4v", "mov", "mpeg", "mpg", "avi", "mkv", "webm", "3gp", "ts", "m2ts")
                        val imageBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // Bounds-only decoding reads the header without allocating pixels, so only
                        // dimensions are filled in.
                        BitmapFactory.decodeFile(localInput.path, imageBounds)
                        // A recognised video container skips the image path even if BitmapFactory
                        // can read a frame from it.
                        if (!videoContainer && imageBounds.outWidth > 0 && imageBounds.outHeight > 0) {
                            val normalizedImage = File(workingDirectory, "$index-image.png")
                            normalizeImage(localInput, normalizedImage, imageBounds)
                            // An image gets an empty audio path, no video path and a fixed 5_000
                            // ms duration.
                            MediaSource(
                                sourceId,
                                "",
                                null,
                                5_000L,
                                System.currentTimeMillis(),
                                normalizedImage.path,
                            )
                        } else {
                        val sourceExtractor = MediaExtractor()
                        try {
                            try {
                                sourceExtractor.setDataSource(localInput.path)
                            } catch (error: Exception) {
                                // Only files classed as video get the friendlier message; other
                                // probe failures rethrow unchanged.
                                if (videoContainer) throw IllegalArgumentException(
                                    "Не удалось прочитать видео: формат не поддерживается на этом устройстве", error)
                                throw error
                            }
                            var durationMs = 0L
                            val formats = List(sourceExtractor.trackCount) { sourceExtractor.getTrackFormat(it) }
                            val videoTrackIndex = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                            val videoFormat = formats.getOrNull(videoTrackIndex)
                            var selectedTimestampUs: Long? = null
                            // Selecting the first video track makes sampleTime report that track's
                            // first sample.
                            if (videoTrackIndex >= 0) sourceExtractor.selectTrack(videoTrackIndex)
                            val hasAudio = formats.any { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                            if (videoContainer && videoFormat == null)
                                throw IllegalArgumentException("В выбранном файле нет видеодорожки")
                            // sampleTime is -1 when no sample is available, so the value is
                            // clamped to 0 before it goes to the decoder.
                            if (videoFormat != null) selectedTimestampUs = sourceExtractor.sampleTime.coerceAtLeast(0L)
                            if (videoFormat == null && !hasAudio)
                                throw IllegalArgumentException("Формат файла не поддерживается на этом устройстве")
                            // KEY_DURATION is in microseconds; 12_345_678 us becomes 12_345 ms.
                            if (videoFormat != null && videoFormat.containsKey(MediaFormat.KEY_DURATION))
                                durationMs = videoFormat.getLong(MediaFormat.KEY_DURATION) / 1_000L
                            var videoAudioFile: File? = null
                            if (hasAudio) {
                                val pcmFile = File(workingDirectory, "$index.pcm")
                                val channelCount = ImportedAudioDecoder.decode(
                                    localInput, pcmFile, selectedTimestampUs,
                                ) { checkSpace(workingDirectory) }
                                // 48 kHz 16-bit PCM: 96 bytes per millisecond for each channel
                                val bytesPerMs = channelCount * 96L
                                // Audio-only files, or videos without a duration, take length from
                                // the PCM: stereo gives 192 bytes/ms, so 960_000 bytes is 5_000
                                // ms.
                                if (videoFormat == null || durationMs <= 0L) durationMs = pcmFile.length() / bytesPerMs
                                if (durationMs <= 0L) throw IllegalArgumentException("В файле нет аудиосэмплов")
                                // multiplyExact throws ArithmeticException on overflow instead of
                                // wrapping to a wrong size.
                                val expectedPcmSize = Math.multiplyExact(durationMs, bytesPerMs)
                                // The limit follows the error text: a PCM WAV payload must stay
                                // under 4 GB.
                                if (expectedPcmSize > 4_294_967_280L)
                                    throw IllegalArgumentException("Аудио превышает размер PCM WAV (4 ГБ)")
                                // Space is checked only when the PCM must grow, for the missing
                                // bytes plus the same 16_777_216-byte floor.
                                if (expectedPcmSize > pcmFile.length() &&
                                    workingDirectory.usableSpace <= expectedPcmSize - pcmFile.length() + 16_777_216L)
                                    throw IllegalArgumentException("Недостаточно места для звука видео")
                                // setLength truncates or extends the PCM to exactly durationMs
                                // worth, so the WAV matches the video duration rather than the
                                // decoded length.
                                RandomAccessFile(pcmFile, "rw").use { it.setLength(expectedPcmSize) }
                                // The WAV is written to a new file, so room for another PCM-sized
                                // file plus the floor is required first.
                                if (workingDirectory.usableSpace <= pcmFile.length() + 16_777_216L)
                                    throw IllegalArgumentException("Недостаточно места для подготовки WAV")
                                videoAudioFile = WavFileFinalizer(channels = channelCount)
                                    .finalize(pcmFile, File(workingDirectory, "$index-audio.wav"))
                            }
                            // A video with no duration key and no audio reaches here with
                            // durationMs still 0.
                            if (durationMs <= 0L) throw IllegalArgumentException("Не удалось определить длительность видео")
                            // Audio path is empty when there is no audio track; the video path is
                            // the local copy only when a video track exists.
                            MediaSource(
                                sourceId,
                                videoAudioFile?.path.orEmpty(),
                                if (videoFormat != null) localInput.path else null,
                                durationMs,
                                System.currentTimeMillis(),
                            )
                        } finally { sourceExtractor.release() }
                        }
                    }
                    // Nothing is deleted on success; the batch takes over the folder.
                    PreparedMediaBatch(workingDirectory, sources)
                } catch (error: Throwable) {
                    // Removes partial copies and decoded files when any item fails, then rethrows
                    // the original error.
                    workingDirectory.deleteRecursively()
                    throw error
                }
            }
        } catch (error: Throwable) {
            // NonCancellable lets cleanup run even when cancellation is the error being handled;
            // if the inner catch already deleted the folder, this call does nothing.
            withContext(NonCancellable + Dispatchers.IO) { ownedDirectory?.deleteRecursively() }
            throw error
        }
    }

    /** Sampling avoids allocating a full decoded bitmap for very high-resolution photographs. */
    @Throws(FileNotFoundException::class)
    private fun normalizeImage(source: File, destination: File, bounds: BitmapFactory.Options) {
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = 1
        // inSampleSize doubles until the longest side fits 2560: 6000x4000 goes 1 to 2 to 4,
        // giving 1500x1000.
        while (max(bounds.outWidth, bounds.outHeight) / decodeOptions.inSampleSize > 2560)
            decodeOptions.inSampleSize *= 2
        val decoded = BitmapFactory.decodeFile(source.path, decodeOptions)
            ?: error("Не удалось прочитать изображение")
        // Unreadable EXIF counts as normal orientation, so the image is kept as decoded.
        val orientation = runCatching {
            ExifInterface(source.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        // Orientation values not listed, including normal, leave the identity matrix.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        }
        var rotated: Bitmap? = null
        try {
            // createBitmap may return the source object itself when the matrix changes nothing,
            // hence the identity check before recycling below.
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            FileOutputStream(destination).use { output ->
                check(rotated.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
        } finally { if (rotated !== decoded) rotated?.recycle(); decoded.recycle() }
    }

    private fun checkSpace(directory: File) {
        // Throws IllegalStateException, unlike the IllegalArgumentException used for format
        // errors.
        if (directory.usableSpace < 16_777_216L) throw IllegalStateException("Недостаточно свободного места для импорта")
    }
}
