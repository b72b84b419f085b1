/*
 * Plays a local video file as a muted, audio-less preview layer that follows a timeline clock, and
 * hands back still frames of what it showed. Construction takes a decoder lease from the shared
 * gate, then builds and prepares an ExoPlayer. Callers attach a PlayerView or Surface and call
 * sync repeatedly with the timeline state. release is also triggered by any player error; it frees
 * the player and returns the lease unless the release failed or timed out. Callbacks that arrive
 * after release are ignored.
 */
package ru.prirorio.voice.playback

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import java.io.File

/**
 * The lease is taken in a field initializer placed ahead of init, so the gate can refuse with
 * VideoPreviewDecoderBusyException before any player exists, and the init failure path closes the
 * lease again.
 */
@OptIn(UnstableApi::class)
internal class TimelineVideoPlayer(
    context: Context,
    path: String,
    onFirstFrame: () -> Unit = {},
    onPlaybackError: (String) -> Unit = {},
    softwareOnly: Boolean = false,
    onVideoFrame: (Long) -> Unit = {},
    private val onFrameRetained: (Bitmap) -> Unit = {}
) {
    private val player: ExoPlayer
    private val decoderLease: VideoPreviewDecoderGate.Lease = VideoPreviewProxies.decoderGate.tryAcquire()
        ?: throw VideoPreviewDecoderBusyException()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var attachedView: PlayerView? = null
    private var renderedFrame = false
    private var released = false
    private var releaseTimedOut = false

    init {
        var createdPlayer: ExoPlayer? = null
        try {
            val renderersFactory = DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
            if (softwareOnly) {
                renderersFactory.setMediaCodecSelector { mimeType, secure, tunneling ->
                    MediaCodecSelector.DEFAULT
                        .getDecoderInfos(mimeType, secure, tunneling)
                        .filter(MediaCodecInfo::softwareOnly)
                }
            }
            createdPlayer = ExoPlayer.Builder(context, renderersFactory).build()
            createdPlayer.volume = 0f
            // The player reports frame times in microseconds on its playback thread, so each one
            // is posted to the main looper and converted to milliseconds; for example, 2_345_678
            // µs becomes 2345 ms.
            createdPlayer.setVideoFrameMetadataListener { presentationTimeUs, _, _, _ ->
                mainHandler.post { if (!released) onVideoFrame(presentationTimeUs / 1_000L) }
            }
            // Audio is both muted and excluded from track selection, so the layer never decodes or
            // plays sound.
            createdPlayer.trackSelectionParameters =
                createdPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .build()
            createdPlayer.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    if (!released) {
                        // renderedFrame gates retainFrame, which captures nothing until a frame
                        // has actually been rendered.
                        renderedFrame = true
                        onFirstFrame()
                        // Capture the first frame on the next main-loop pass.
                        mainHandler.post { if (!released) retainFrame() }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // release() sets released before it calls player.release(), so an error raised
                    // during release lands here; a timeout then stops the lease from being
                    // returned.
                    if (released) {
                        // A timeout reported after release keeps the decoder lease held.
                        if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) releaseTimedOut = true
                        return
                    }
                    release()
                    onPlaybackError(error.errorCodeName)
                }
            })
            createdPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
            createdPlayer.prepare()
            player = createdPlayer
        } catch (error: Throwable) {
            // Setting released silences the callbacks that the partial player may still deliver.
            released = true
            createdPlayer?.let { partialPlayer ->
                // The lease is returned only after a confirmed release that did not time out.
                val releaseResult = runCatching { partialPlayer.release() }
                if (releaseResult.isSuccess && !releaseTimedOut) decoderLease.close()
            } ?: decoderLease.close()
            throw error
        }
    }

    fun attachView(view: PlayerView) {
        if (released) return
        attachedView = view
        view.player = player
    }

    fun attachSurface(surface: Surface) {
        if (!released) player.setVideoSurface(surface)
    }

    // Speed is set only when it has changed, and a negative source position is clamped to 0 before
    // the policy decides what to do.
    fun sync(isTimelinePlaying: Boolean, sourcePositionMillis: Long, speed: Float = 1f) {
        if (released) return

        if (player.playbackParameters.speed != speed) {
            player.setPlaybackSpeed(speed)
        }

        val target = sourcePositionMillis.coerceAtLeast(0L)

        when (
            VideoLayerSyncPolicy.action(
                isTimelinePlaying = isTimelinePlaying,
                playerPositionMillis = player.currentPosition,
                sourcePositionMillis = target
            )
        ) {
            VideoLayerSyncAction.SEEK_AND_PAUSE -> {
                player.pause()
                player.seekTo(target)
            }
            VideoLayerSyncAction.SEEK_AND_PLAY -> {
                player.seekTo(target)
                player.play()
            }
            VideoLayerSyncAction.PLAY -> {
                // For example, with the player at 1000 ms and the timeline at 1200 ms, the drift
                // is within 250 ms and nothing seeks. play is re-issued only if playback was
                // paused or had reached the end.
                if (!player.playWhenReady || player.playbackState == Player.STATE_ENDED) {
                    player.play()
                }
            }
        }
    }

    fun release() {
        if (released) return
        // The last frame is captured before released is set and the player is torn down, while the
        // view still shows that frame.
        retainFrame()
        released = true
        val releaseResult = runCatching { player.release() }
        if (releaseResult.isSuccess && !releaseTimedOut) decoderLease.close()
        attachedView = null
    }

    // Only a TextureView can be read back, so a view using another surface type, or no attached
    // view, yields no bitmap.
    private fun retainFrame() {
        if (!renderedFrame) return
        val texture = attachedView?.videoSurfaceView as? TextureView ?: return
        if (!texture.isAvailable || texture.width <= 0 || texture.height <= 0) return
        // Downscale so the longer side is at most 640 px.
        val scale = minOf(1f, 640f / maxOf(texture.width, texture.height))
        // Example: a 1920×1080 view gives a scale of 1/3 and a 640×360 bitmap, while a 320×240
        // view keeps a scale of 1. A failed readback is dropped silently.
        runCatching {
            texture.getBitmap(
                (texture.width * scale).toInt().coerceAtLeast(1),
                (texture.height * scale).toInt().coerceAtLeast(1)
            )
        }.getOrNull()?.let(onFrameRetained)
    }

    val currentPositionMillis: Long get() = player.currentPosition

    val isPlaying: Boolean get() = player.isPlaying

    companion object {
        /**
         * Returns false if the codec list cannot be queried.
         */
        fun softwareH264Available(): Boolean = runCatching {
            MediaCodecSelector.DEFAULT
                .getDecoderInfos(MimeTypes.VIDEO_H264, false, false)
                .any(MediaCodecInfo::softwareOnly)
        }.getOrDefault(false)
    }
}
