/*
 * Pairs a track's display name with a colour packed as an ARGB int.
 */
package ru.prirorio.voice.ui

data class MosaicTrackLabel(
    val name: String,
    val colorArgb: Int
)
