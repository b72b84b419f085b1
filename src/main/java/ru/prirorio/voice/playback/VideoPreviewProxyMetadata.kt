package ru.prirorio.voice.playback

import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * What a preview proxy must keep from its source: the displayed picture shape and the duration.
 * Width and height are the encoded ones; the rotation turns them into the displayed ones.
 */
internal data class VideoPreviewProxyMetadata(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val durationMillis: Long,
) {
    /**
     * abs and modulo cover -90 and 270 as well as 90.
     */
    private val turned: Boolean get() = abs(rotationDegrees) % 180 == 90

    val displayWidth: Int get() = if (turned) height else width
    val displayHeight: Int get() = if (turned) width else height

    private val displayAspectRatio: Float get() = displayWidth.toFloat() / displayHeight

    /**
     * Displayed size of the proxy for this source: the long side scaled down to at most
     * [PROXY_LONG_SIDE] (never up), both sides even as H.264 encoders expect. A 1080x1920
     * portrait source gives 360x640.
     */
    fun proxyDisplaySize(): Pair<Int, Int> {
        // Example: 1280x720 gives scale 0.5 and 640x360; a 320x240 source keeps scale 1.
        val scale = minOf(1f, PROXY_LONG_SIDE.toFloat() / max(displayWidth, displayHeight))
        // At least 2, so a very thin picture still yields a valid size.
        fun even(side: Int) = max(2, (side * scale / 2f).roundToInt() * 2)
        return even(displayWidth) to even(displayHeight)
    }

    /**
     * True when this file can stand in for [source] in the preview: both are shown in the same
     * orientation with the same aspect ratio (within encoder size rounding), and they last as long
     * (within [DURATION_TOLERANCE_MILLIS], since the proxy drops the audio track that may end later
     * than the video). The rotation itself may differ: the encoder may store the frames turned.
     */
    fun validatesProxyOf(source: VideoPreviewProxyMetadata): Boolean {
        val sameOrientation =
            (displayWidth >= displayHeight) == (source.displayWidth >= source.displayHeight)
        val aspectDifference =
            abs(displayAspectRatio - source.displayAspectRatio) / source.displayAspectRatio
        return sameOrientation &&
            aspectDifference <= ASPECT_RATIO_TOLERANCE &&
            abs(durationMillis - source.durationMillis) <= DURATION_TOLERANCE_MILLIS
    }

    companion object {
        /** Matches the "640" in the cache key: a proxy's long side is at most 640 px. */
        const val PROXY_LONG_SIDE = 640
        private const val ASPECT_RATIO_TOLERANCE = 0.03f
        private const val DURATION_TOLERANCE_MILLIS = 500L

        /**
         * Reads the video track's size, rotation and the duration; blocking, so callers run it on
         * an IO thread. Throws when the file cannot be opened or has no usable video track.
         */
        fun read(file: File): VideoPreviewProxyMetadata {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                fun value(key: Int): String? = retriever.extractMetadata(key)
                check(value(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") {
                    "No video track in ${file.name}"
                }
                val width = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                val height = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                val duration = value(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                check(width != null && width > 0 && height != null && height > 0) {
                    "No video size in ${file.name}"
                }
                check(duration != null && duration > 0L) { "No duration in ${file.name}" }
                return VideoPreviewProxyMetadata(
                    width = width,
                    height = height,
                    // A missing rotation counts as 0.
                    rotationDegrees = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull() ?: 0,
                    durationMillis = duration,
                )
            } finally {
                // Released in every case, including when a check throws.
                retriever.release()
            }
        }
    }
}
