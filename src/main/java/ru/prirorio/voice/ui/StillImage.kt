/*
 * Loads a photo file off the main thread and shows it fitted to the available space. When active,
 * it is drawn opaque with the given colour adjustments; when inactive, it is grey and translucent.
 */
package ru.prirorio.voice.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.prirorio.voice.project.VisualAdjustments

/** Декодирует фото, уменьшая его вдвое, пока большая сторона длиннее 1920 пикселей. */
@Composable
fun StillImage(
    path: String,
    active: Boolean,
    adjustments: VisualAdjustments = VisualAdjustments(),
) {
    // Keyed on path, so a new path starts a fresh decode. The value stays null until decoding
    // ends, and nothing is drawn before then.
    val bitmap by produceState<Bitmap?>(initialValue = null, path) {
        value = withContext(Dispatchers.IO) {
            // A bounds-only decode reads the width and height without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = 1
                // For example, a 4000×3000 photo gives 4000, then 2000, then 1000, so the sample
                // size is 4 and the image decodes at about 1000×750.
                while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > 1920) {
                    inSampleSize *= 2
                }
            }
            BitmapFactory.decodeFile(path, opts)
        }
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Изображение",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            alpha = if (active) 1f else 0.42f,
            colorFilter = if (active) {
                // Only the active image gets the project's colour matrix.
                ColorFilter.colorMatrix(ColorMatrix(adjustments.previewColorMatrix()))
            } else {
                // Zero saturation turns the inactive image greyscale, alongside its 0.42 alpha.
                ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
            },
        )
    }
}
