/*
 * Holds a pixel rectangle and tests whether it horizontally overlaps a viewport.
 */
package ru.prirorio.voice.ui

data class TimelineViewportRect(
    val leftPx: Float,
    val topPx: Float,
    val widthPx: Float,
    val heightPx: Float,
) {
    fun isVisible(viewportWidthPx: Float): Boolean =
        widthPx > 0f && leftPx + widthPx > 0f && leftPx < viewportWidthPx
}
