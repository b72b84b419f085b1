/*
 * Resizes each input frame uniformly so it fits inside the canvas and keeps its aspect ratio.
 * configure returns the output size, and getGlMatrixArray returns the same identity matrix for
 * every timestamp, so only the size changes.
 */
package ru.prirorio.voice.export

import androidx.media3.common.util.Size
import androidx.media3.effect.GlMatrixTransformation
import kotlin.math.min
import kotlin.math.roundToInt

class FitVisualToCanvasEffect(private val canvas: Size) : GlMatrixTransformation {
    private val identity = FloatArray(16).apply {
        this[0] = 1f
        this[5] = 1f
        this[10] = 1f
        this[15] = 1f
    }

    /**
     * A 1920x1080 input on a 1080x1920 canvas takes scale 0.5625 and becomes 1080x608. Neither
     * side drops below 1.
     */
    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        require(inputWidth > 0 && inputHeight > 0)
        val scale = min(
            canvas.width.toDouble() / inputWidth,
            canvas.height.toDouble() / inputHeight
        )
        return Size(
            (inputWidth * scale).roundToInt().coerceAtLeast(1),
            (inputHeight * scale).roundToInt().coerceAtLeast(1)
        )
    }

    override fun getGlMatrixArray(presentationTimeUs: Long): FloatArray = identity
}
