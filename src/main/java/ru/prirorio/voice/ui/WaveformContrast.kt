/*
 * Picks dark or white waveform ink, whichever has the higher contrast ratio against the track
 * colour.
 */
package ru.prirorio.voice.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

fun waveformColorFor(trackColor: Color): Color {
    val dark = Color(0xFF211B2B)
    val luminance = trackColor.luminance()
    val darkContrast = (luminance + 0.05f) / (dark.luminance() + 0.05f)
    // 1.05 is white's relative luminance of 1 plus the 0.05 offset.
    val lightContrast = 1.05f / (luminance + 0.05f)

    return if (darkContrast >= lightContrast) dark else Color.White
}
