/*
 * Stores a mosaic border width and color, both checked on construction.
 */
package ru.prirorio.voice.project

data class MosaicBorderStyle(
    val width: Float = 0f,
    val color: Long = 0xFFFF_FFFFL,
) {
    init {
        require(width in 0f..0.05f) { "Mosaic border width is out of range" }
        // Accepts only values that fit in 32 unsigned bits.
        require(color in 0L..0xFFFF_FFFFL) { "Mosaic border color is out of range" }
    }
}
