/*
 * Maps a Throwable and optional codec context to the small integer codes used by the cause,
 * nativeCode, transient and codec fields of DiagnosticDispatcher.enqueue. classify reads a bounded
 * slice of the cause chain, prefers any MediaCodec.CodecException in it, and otherwise classifies
 * the last link of that slice. Vendor and MIME codes are found by matching substrings in the
 * lowercased codec name and format.
 */
package ru.prirorio.voice.diagnostics

import android.media.MediaCodec
import java.io.IOException
import java.util.Locale

internal object DiagnosticFailure {
    const val MIX = 1
    const val PREPARE = 2
    const val ENCODE = 3
    const val GALLERY = 4
    const val IMPORT = 5
    const val CAPTURE = 6
    const val PLAYBACK = 7
    const val EDITOR = 8

    fun classify(
        error: Throwable,
        isVideo: Boolean? = null,
        isDecoder: Boolean? = null,
        codecName: String? = null,
        codecFormat: String? = null,
    ): Details {
        // The chain starts with error itself and ends at the first null cause or after eight
        // links, whichever comes first. This bound stops a cyclic cause chain from looping
        // forever.
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        val codec = chain.filterIsInstance<MediaCodec.CodecException>().firstOrNull()
        // The list always holds at least error, so last() cannot fail. Past eight links, this is
        // the eighth link rather than the deepest cause.
        val root = chain.last()
        // Cause codes: 1 codec, 2 I/O, 3 security, 4 illegal argument, 5 illegal state, 6 out of memory, 9 other.
        val cause = when {
            // A codec exception anywhere in the slice takes priority, so an IOException that wraps
            // a CodecException yields 1.
            codec != null -> 1
            root is IOException -> 2
            root is SecurityException -> 3
            root is IllegalArgumentException -> 4
            root is IllegalStateException -> 5
            root is OutOfMemoryError -> 6
            else -> 9
        }
        // The role is 0 unless both flags are known. For example, a video encoder gives 2, an
        // audio decoder gives 3 and an audio encoder gives 4.
        val role = if (isVideo == null || isDecoder == null) 0 else when {
            isVideo && isDecoder -> 1
            isVideo -> 2
            isDecoder -> 3
            else -> 4
        }
        val name = codecName?.lowercase(Locale.ROOT).orEmpty()
        // The first matching substring wins. A null or empty name gives 0 and an unrecognised name
        // gives 15, the top of the codecVendor range.
        val vendor = when {
            name.isEmpty() -> 0
            name.contains("qcom") || name.contains("qti") -> 1
            name.contains("exynos") -> 2
            name.contains("mtk") -> 3
            name.contains("google") || name.contains("android") -> 4
            name.contains("hisi") || name.contains("huawei") -> 5
            else -> 15
        }
        val format = codecFormat?.lowercase(Locale.ROOT).orEmpty()
        // av01 is matched only from the format. Any other format gives 0.
        val mime = when {
            format.contains("video/avc") || name.contains("video.encoder.avc") -> 1
            format.contains("video/hevc") || name.contains("video.encoder.hevc") -> 2
            format.contains("audio/mp4a-latm") || name.contains("audio.encoder.aac") -> 3
            format.contains("video/av01") -> 4
            else -> 0
        }
        // nativeCode and transient are null when no codec exception was found. Otherwise transient
        // is 1 or 0.
        return Details(
            cause = cause,
            nativeCode = codec?.errorCode?.coerceIn(-999_999, 999_999),
            transient = codec?.isTransient?.let { if (it) 1 else 0 },
            codecRole = role,
            codecVendor = vendor,
            codecMime = mime,
        )
    }

    data class Details(
        val cause: Int,
        val nativeCode: Int?,
        val transient: Int?,
        val codecRole: Int,
        val codecVendor: Int,
        val codecMime: Int,
    )
}
