/*
 * Lays out a filmstrip of video thumbnails along a clip. displayAspect turns the source size and
 * rotation into a width-to-height ratio. visibleTiles uses that ratio to size tiles of the given
 * height, keeps only the tiles that overlap the viewport, and crops them to it. Each tile also
 * gets a source time, mapped from its position across the trimmed range.
 */
package ru.prirorio.voice.ui

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

object FilmstripGeometry {

    fun displayAspect(width: Int, height: Int, rotationDegrees: Int): Float {
        // Non-positive dimensions fall back to 16:9 instead of dividing by zero.
        if (width <= 0 || height <= 0) return 16f / 9f
        // Brings the angle into 0..359, so -90 becomes 270 and swaps the sides just as 90 does.
        val rotated = (rotationDegrees % 360 + 360) % 360 in setOf(90, 270)
        val w = if (rotated) height else width
        val h = if (rotated) width else height
        return w.toFloat() / h.toFloat()
    }

    fun visibleTiles(
        clipWidthPx: Float,
        tileHeightPx: Float,
        displayAspect: Float,
        clipLeftPx: Float,
        viewportWidthPx: Float,
        trimStartMillis: Long,
        trimEndMillis: Long
    ): List<FilmstripTile> {
        if (clipWidthPx <= 0f || tileHeightPx <= 0f || viewportWidthPx <= 0f || trimEndMillis <= trimStartMillis) {
            return emptyList()
        }

        val aspect = displayAspect.coerceAtLeast(0.01f)
        val tileWidth = max(1f, tileHeightPx * aspect)
        // This is the part of the clip inside the viewport: with clipLeft -50, a 120 px viewport
        // and a 200 px clip it is 50..170.
        val visibleStart = max(0f, -clipLeftPx)
        val visibleEnd = min(clipWidthPx, viewportWidthPx - clipLeftPx)

        if (visibleEnd <= visibleStart) return emptyList()

        val firstIndex = floor(visibleStart / tileWidth).toInt()
        // With 60 px tiles, that span covers indices 0..2, and max keeps at least one index.
        val lastIndex = max(firstIndex, ceil(visibleEnd / tileWidth).toInt() - 1)
        val trimDuration = trimEndMillis - trimStartMillis

        return (firstIndex..lastIndex).mapNotNull { index ->
            val tileStart = index * tileWidth
            val tileEnd = min(clipWidthPx, tileStart + tileWidth)
            val segmentStart = max(tileStart, visibleStart)
            val segmentEnd = min(tileEnd, visibleEnd)

            if (segmentEnd <= segmentStart) return@mapNotNull null

            // The frame shown in a tile is sampled at the middle of the tile's clipped extent.
            val sampledCenter = min(clipWidthPx, (tileEnd - tileStart) / 2f + tileStart)
            val fraction = sampledCenter / clipWidthPx

            FilmstripTile(
                index = index,
                leftPx = segmentStart,
                visibleOffsetPx = segmentStart - tileStart,
                visibleWidthPx = segmentEnd - segmentStart,
                tileWidthPx = tileWidth,
                sourceTimeMillis = trimStartMillis + (trimDuration * fraction).roundToLong()
            )
        }
    }
}
