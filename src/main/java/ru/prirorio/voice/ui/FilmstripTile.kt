/*
 * Holds where one filmstrip tile sits and its source timestamp.
 */
package ru.prirorio.voice.ui

data class FilmstripTile(
    val index: Int,
    val leftPx: Float,
    val visibleOffsetPx: Float,
    val visibleWidthPx: Float,
    val tileWidthPx: Float,
    val sourceTimeMillis: Long
)
