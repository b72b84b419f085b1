/*
 * Identifies one cached frame by source path, time and pixel size.
 */
package ru.prirorio.voice.ui

data class FilmstripFrameKey(
    val path: String,
    val sourceTimeMillis: Long,
    val widthPx: Int,
    val heightPx: Int,
)
