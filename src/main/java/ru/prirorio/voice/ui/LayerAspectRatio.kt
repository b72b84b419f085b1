/*
 * Returns a layer's width-to-height ratio, reading image bounds without decoding pixels, or asking
 * video metadata for non-image takes.
 */
package ru.prirorio.voice.ui

import android.graphics.BitmapFactory

import ru.prirorio.voice.video.VideoDisplayMetadata

internal fun layerAspectRatio(take: TakeUi, originalPath: String): Float? {
    if (take.imagePath != null) {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(originalPath, options)
        // An unreadable file leaves outHeight not positive, so null is returned instead of
        // dividing by it.
        return if (options.outHeight > 0) {
            options.outWidth.toFloat() / options.outHeight.toFloat()
        } else {
            null
        }
    }
    return VideoDisplayMetadata.aspectRatio(originalPath)
}
