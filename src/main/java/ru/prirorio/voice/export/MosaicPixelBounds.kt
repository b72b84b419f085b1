/*
 * Converts a MosaicWindow's normalized polygon into an integer pixel rectangle on the canvas. The
 * rectangle is widened by half the border stroke plus one extra pixel, then clamped so it stays
 * inside the canvas and never shrinks to zero size.
 */
package ru.prirorio.voice.export

import androidx.media3.common.util.Size
import kotlin.math.ceil
import kotlin.math.floor
import ru.prirorio.voice.project.MosaicWindow

/**
 * Left and top are inclusive and right and bottom are exclusive, so width and height are plain
 * differences.
 */
data class MosaicPixelBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    companion object {
        fun from(
            window: MosaicWindow,
            size: Size,
            borderWidth: Float,
            fullCanvas: Boolean,
        ): MosaicPixelBounds {
            // fullCanvas ignores the polygon and the border.
            if (fullCanvas) return MosaicPixelBounds(0, 0, size.width, size.height)
            // borderWidth is a fraction of canvas width, and half of the centred stroke falls
            // outside the polygon; width 1000 with borderWidth 0.01 gives 6 px.
            val expansion = borderWidth * size.width / 2f + 1f
            val left = floor(window.polygon.minOf { it.x } * size.width - expansion)
                .toInt()
                .coerceIn(0, size.width - 1)
            val top = floor(window.polygon.minOf { it.y } * size.height - expansion)
                .toInt()
                .coerceIn(0, size.height - 1)
            // right is clamped to at least left + 1, and bottom to at least top + 1, so width and
            // height stay at least 1 even for a window lying off the canvas.
            val right = ceil(window.polygon.maxOf { it.x } * size.width + expansion)
                .toInt()
                .coerceIn(left + 1, size.width)
            val bottom = ceil(window.polygon.maxOf { it.y } * size.height + expansion)
                .toInt()
                .coerceIn(top + 1, size.height)
            return MosaicPixelBounds(left, top, right, bottom)
        }
    }
}
