/*
 * Turns viewport width into studio sizes: a narrow or wide preview, fixed bar heights and five
 * equal tool slots.
 */
package ru.prirorio.voice.ui

import kotlin.math.floor

internal object StudioLayoutPolicy {
    private const val TOOL_COUNT = 5

    fun forViewport(viewportWidthDp: Int): StudioLayoutMetrics {
        val previewWidthDp = if (viewportWidthDp <= 380) 118 else 140
        // Gives a 9:16 portrait height rounded to the nearest dp; for 118, 1892/9 gives 210.
        val previewHeightDp = (previewWidthDp * 16 + 4) / 9
        // Flooring keeps five tools within the width; for 393, each gets 78.
        val toolWidthDp = floor(viewportWidthDp / TOOL_COUNT.toFloat()).toInt()

        return StudioLayoutMetrics(
            previewWidthDp = previewWidthDp,
            previewHeightDp = previewHeightDp,
            headerHeightDp = 54,
            transportHeightDp = 58,
            toolRailHeightDp = 58,
            toolWidthDp = toolWidthDp,
            toolCount = TOOL_COUNT,
        )
    }
}
