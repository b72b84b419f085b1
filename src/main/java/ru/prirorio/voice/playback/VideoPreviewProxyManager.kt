package ru.prirorio.voice.playback

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Keeps light H.264 copies ("proxies") of preview videos in the app's cache. Its state is shared
 * with prepareProxies; the transformer runs, and is cancelled, on the main looper.
 */
class VideoPreviewProxyManager(context: Context) {
    /**
     * The application context keeps the manager from holding an activity; the fallback covers
     * contexts that have none.
     */
    private val context: Context = context.applicationContext ?: context
    internal val cache = VideoPreviewProxyCache(File(context.cacheDir, "video-preview-proxies"))

    /** Source path to the path of its ready proxy. */
    internal val _ready = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _preparing = MutableStateFlow(false)
    internal val _lastFailure = MutableStateFlow<String?>(null)

    internal var transformer: Transformer? = null

    /** Raised by cancelPreparation, so a run started before it leaves the shared state alone. */
    @Volatile
    internal var epoch = 0L

    /** Source keys whose proxy failed; they are not tried again while this manager lives. */
    internal val failed: MutableSet<String> = mutableSetOf()
    internal var reservation: VideoPreviewDecoderGate.Reservation? = null

    // The wait of the running transcode, ended by cancelPreparation: a cancelled transformer
    // reports nothing to its listener.
    private var transcoding: CancellableContinuation<Unit>? = null

    /**
     * Throws IllegalStateException when no key can be made for the file.
     */
    internal suspend fun sourceKey(source: File): String = checkNotNull(sourceKeyOf(source))

    internal suspend fun readMetadata(source: File): VideoPreviewProxyMetadata = readProxyMetadata(source)

    internal suspend fun existing(sourceKey: String, metadata: VideoPreviewProxyMetadata): File? =
        existingProxy(sourceKey, metadata)

    internal suspend fun renderOutput(sourceKey: String): File = proxyOutput(sourceKey)

    internal suspend fun promoted(
        source: File,
        sourceKey: String,
        output: File,
        metadata: VideoPreviewProxyMetadata,
    ): File = promotedProxy(source, sourceKey, output, metadata)

    /**
     * Encodes [source] into [output] as H.264 without audio (previews play muted), the long side
     * scaled down to 640 px. Runs the transformer on the main looper and returns once it has
     * completed; an export error is thrown, and cancellation cancels the transformer.
     */
    @OptIn(UnstableApi::class)
    internal suspend fun transcode(
        source: File,
        output: File,
        metadata: VideoPreviewProxyMetadata,
    ): Unit = withContext(Dispatchers.Main) {
        val (width, height) = metadata.proxyDisplaySize()
        val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(source)))
            .setRemoveAudio(true)
            .setEffects(
                Effects(
                    emptyList(),
                    listOf(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT)),
                )
            )
            .build()
        // Locals let the cleanup tell this run's wait and transformer apart from the shared
        // fields, which a newer run may already hold.
        var active: Transformer? = null
        var wait: CancellableContinuation<Unit>? = null
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                wait = continuation
                // Shared so cancelPreparation can end the wait, since a cancelled transformer
                // never calls the listener.
                transcoding = continuation
                active = Transformer.Builder(context)
                    .setLooper(Looper.getMainLooper())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            continuation.resume(Unit)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            continuation.resumeWithException(exportException)
                        }
                    })
                    .build()
                    .also {
                        transformer = it
                        it.start(item, output.path)
                    }
            }
        } finally {
            // Clears the shared wait only while it is still this run's own.
            if (transcoding === wait) transcoding = null
            // Runs on completion, error and cancellation alike, for this run's transformer.
            active?.let { detachTransformer(it) }
        }
    }

    /**
     * Called on the main thread before export reserves the decoders: supersedes the running
     * preparation, stops its transformer and frees its reservation at once.
     */
    fun cancelPreparation() {
        // Raised first, so the superseded run finds a newer epoch when its cancelled wait returns.
        epoch += 1
        transcoding?.cancel()
        transcoding = null
        transformer?.cancel()
        transformer = null
        // Frees the decoders for export now instead of when the superseded run unwinds.
        reservation?.close()
        reservation = null
        _preparing.value = false
    }
}
