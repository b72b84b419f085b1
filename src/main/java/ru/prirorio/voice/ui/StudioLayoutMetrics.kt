/*
 * Holds the dp sizes and tool count that the studio screen is laid out from.
 */
package ru.prirorio.voice.ui

internal data class StudioLayoutMetrics(
    val previewWidthDp: Int,
    val previewHeightDp: Int,
    val headerHeightDp: Int,
    val transportHeightDp: Int,
    val toolRailHeightDp: Int,
    val toolWidthDp: Int,
    val toolCount: Int,
)
