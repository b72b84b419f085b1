/*
 * Reads a video's encoded width, height and rotation through MediaMetadataRetriever and turns them
 * into a display aspect ratio via VideoLayerGeometry. It returns null when the source cannot be
 * read or a dimension is missing or non-positive.
 */
package ru.prirorio.voice.video

import android.media.MediaMetadataRetriever

/** Читает metadata видео по его пути; при ошибке возвращает null. */
object VideoDisplayMetadata {
    fun aspectRatio(path: String): Float? = MediaMetadataRetriever().run {
        try {
            setDataSource(path)
            val width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
            val height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
            // A missing or non-numeric rotation counts as 0, so the encoded ratio is used
            // unchanged.
            val rotation = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            if (width != null && height != null && width > 0 && height > 0) {
                VideoLayerGeometry.displayAspectRatio(width, height, rotation)
            } else {
                null
            }
        } catch (_: RuntimeException) {
            null
        } finally {
            // Runs whether the block returns or throws, releasing the retriever that each call
            // creates.
            release()
        }
    }
}
