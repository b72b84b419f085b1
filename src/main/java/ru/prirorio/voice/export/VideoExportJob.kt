/*
 * Runs one Media3 Transformer export of a Composition into an MP4 file, with its own state handled
 * through a main-looper Handler. A single poll runnable first waits for the preview decoder
 * reservation to become quiescent, giving up after 10 s. It then starts an attempt and reports
 * progress every 250 ms. Listener callbacks are reposted to that handler and either end the job
 * or, at most once, start a new attempt with the other decoder factory after deleting the partial
 * output. The job ends only in finish, which acts once, deletes the destination on failure, closes
 * the reservation and calls onComplete.
 */
package ru.prirorio.voice.export

import android.content.Context
import android.media.metrics.LogSessionId
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.transformer.Codec
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

import ru.prirorio.voice.playback.VideoPreviewDecoderGate

internal class VideoExportJob(
    private val context: Context,
    private val composition: Composition,
    private val destination: File,
    private val reservation: VideoPreviewDecoderGate.Reservation,
    private val decoderFactoryProvider: (Boolean) -> Codec.DecoderFactory,
    private val onFailureDetails: (Throwable) -> Unit,
    private val onProgress: (Int?) -> Unit,
    private val onRetry: () -> Unit,
    private val onComplete: (File?, String?) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Captured at construction, so the 10 s wait budget counts from when the job was created, not
     * from start().
     */
    private val waitingSince = SystemClock.elapsedRealtime()
    /**
     * Null means no attempt is running; poll uses this to choose between waiting for the
     * reservation and reading progress.
     */
    private var transformer: Transformer? = null
    /**
     * Set only by finish; every callback and poll checks it so late events after cancel or
     * completion are ignored.
     */
    private var finished = false
    /**
     * Lets poll report a value only when it changes; reset to null before a retry so the new
     * attempt's first reading is always sent.
     */
    private var lastProgress: Int? = null
    /**
     * Passed to decoderFactoryProvider to pick the alternative factory, and stops canRetry from
     * allowing a second retry.
     */
    private var retried = false
    /**
     * Concurrent set because it is filled from the decoder factory callback and read in canRetry
     * on the main thread.
     */
    private val videoMimeTypes = CopyOnWriteArraySet<String>()

    private val poll = object : Runnable {
        override fun run() {
            if (finished) return
            val active = transformer
            if (active == null) {
                if (reservation.isQuiescent) {
                    startAttempt()
                } else if (SystemClock.elapsedRealtime() - waitingSince >= 10_000L) {
                    finish(
                        file = null,
                        error = "Предпросмотр ещё освобождает видео. Повторите экспорт через несколько секунд.",
                    )
                } else {
                    handler.postDelayed(this, 25L)
                }
                return
            }
            val holder = ProgressHolder()
            val percent = when (active.getProgress(holder)) {
                // Capped at 99 so 100 is reported only from onCompleted, after the output file has
                // been checked; a non-available state reports null.
                Transformer.PROGRESS_STATE_AVAILABLE -> holder.progress.coerceIn(0, 99)
                else -> null
            }
            if (percent != lastProgress) {
                lastProgress = percent
                onProgress(percent)
            }
            handler.postDelayed(this, 250L)
        }
    }

    /**
     * Null progress first shows an indeterminate state while poll waits for the reservation.
     */
    internal fun start() {
        onProgress(null)
        handler.post(poll)
    }

    fun cancel() {
        // Throws IllegalStateException off the main thread, since the fields are not synchronized.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (finished) return
        transformer?.cancel()
        transformer = null
        finish(file = null, error = "Экспорт отменён")
    }

    private fun startAttempt() {
        if (finished) return
        try {
            val delegate = decoderFactoryProvider(retried)
            // Delegates everything to the chosen factory and only intercepts video decoder
            // creation to record input sample MIME types.
            val decoderFactory = object : Codec.DecoderFactory by delegate {
                override fun createForVideoDecoding(
                    format: Format,
                    outputSurface: Surface,
                    requestSdrToneMapping: Boolean,
                    logSessionId: LogSessionId?,
                ): Codec {
                    format.sampleMimeType?.let(videoMimeTypes::add)
                    return delegate.createForVideoDecoding(format, outputSurface, requestSdrToneMapping, logSessionId)
                }
            }
            val assetLoaderFactory = DefaultAssetLoaderFactory(
                context,
                decoderFactory,
                Clock.DEFAULT,
                null,
                DataSourceBitmapLoader.Builder(context).build(),
            )
            // Output is always H.264 video with AAC audio, whatever the input codecs are.
            val active = Transformer.Builder(context)
                .setAssetLoaderFactory(assetLoaderFactory)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        handler.post {
                            if (finished) return@post
                            transformer = null
                            // A missing or zero-length file counts as a failure even though the
                            // Transformer reported completion.
                            val output = destination.takeIf { it.isFile && it.length() > 0L }
                            if (output != null) onProgress(100)
                            finish(
                                file = output,
                                error = if (output == null) {
                                    "Не удалось сохранить готовый MP4"
                                } else {
                                    null
                                },
                            )
                        }
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        handler.post {
                            if (finished) return@post
                            transformer = null
                            Log.e(TAG, "Video export error ${exportException.errorCode}", exportException)
                            onFailureDetails(exportException)
                            if (canRetry(exportException)) {
                                retried = true
                                // The partial MP4 must be removed before reusing the same path; if
                                // it cannot be deleted, the job fails rather than retrying.
                                if (destination.exists() && !destination.delete()) {
                                    finish(
                                        file = null,
                                        error = "Не удалось очистить незавершённый MP4",
                                    )
                                    return@post
                                }
                                // startAttempt posts poll again, so the pending poll is removed
                                // first to avoid two progress loops running at once.
                                handler.removeCallbacks(poll)
                                lastProgress = null
                                onRetry()
                                onProgress(null)
                                // The retry starts immediately without waiting for the reservation
                                // again.
                                startAttempt()
                                return@post
                            }
                            finish(
                                file = null,
                                error = VideoExportFailureMessage.forErrorCode(exportException.errorCode),
                            )
                        }
                    }
                })
                .build()
            transformer = active
            active.start(composition, destination.path)
            // The first progress read happens 250 ms after the attempt starts.
            handler.postDelayed(poll, 250L)
        } catch (error: Exception) {
            Log.e(TAG, "Could not start MP4 processing", error)
            onFailureDetails(error)
            // Covers start throwing after the Transformer was already built and stored.
            transformer?.cancel()
            transformer = null
            finish(
                file = null,
                error = "Не удалось начать обработку MP4. Исходные записи не изменены.",
            )
        }
    }

    private fun canRetry(error: ExportException): Boolean {
        // A retry is allowed once, and only for errors attributed to a video codec.
        if (retried || error.codecInfo?.isVideo != true) return false
        when (error.errorCode) {
            // Decoder failures must come from a video decoder, encoder init failures from a video encoder.
            ExportException.ERROR_CODE_DECODER_INIT_FAILED,
            ExportException.ERROR_CODE_DECODING_FAILED -> if (error.codecInfo?.isDecoder != true) {
                return false
            }
            ExportException.ERROR_CODE_ENCODER_INIT_FAILED -> if (error.codecInfo?.isDecoder != false) {
                return false
            }
            else -> return false
        }
        // An encoder init failure before any video decoder was created still allows the retry.
        if (error.errorCode == ExportException.ERROR_CODE_ENCODER_INIT_FAILED && videoMimeTypes.isEmpty()) {
            return true
        }
        // Retry only if every seen input video type has a software decoder.
        return videoMimeTypes.isNotEmpty() && videoMimeTypes.all { mimeType ->
            runCatching {
                MediaCodecSelector.DEFAULT
                    .getDecoderInfos(mimeType, false, false)
                    .any { it.softwareOnly }
            }.getOrDefault(false)
        }
    }

    /**
     * Idempotent: the first caller wins, and later calls from cancel or stray callbacks return
     * early.
     */
    private fun finish(file: File?, error: String?) {
        if (finished) return
        finished = true
        // Drops the pending poll and any queued listener posts for this job; those would be
        // ignored anyway because finished is set.
        handler.removeCallbacksAndMessages(null)
        // Every failure, including cancellation, removes whatever was written to the destination.
        if (file == null) destination.delete()
        reservation.close()
        onComplete(file, error)
    }

    private companion object {
        const val TAG = "MagicVoiceExport"
    }
}
