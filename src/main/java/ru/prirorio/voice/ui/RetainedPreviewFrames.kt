/*
 * Caches preview bitmaps by key in a Compose state map, so readers recompose when frames are added
 * or evicted.
 */
package ru.prirorio.voice.ui

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal object RetainedPreviewFrames {
    private val frames = mutableStateMapOf<String, ImageBitmap>()
    private val order = ArrayDeque<String>()

    fun get(key: String): ImageBitmap? = frames[key]

    fun put(key: String, bitmap: Bitmap) {
        // Removing the key first keeps it once in the queue, so re-putting a frame makes it
        // newest; get does not change the order.
        order.remove(key)
        order.addLast(key)
        frames[key] = bitmap.asImageBitmap()
        // Храним только 8 последних кадров, самые старые вытесняются.
        while (order.size > 8) {
            frames.remove(order.removeFirst())
        }
    }
}
