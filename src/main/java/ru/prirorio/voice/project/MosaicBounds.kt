/*
 * Holds a mosaic content rectangle and rejects an invalid one on construction.
 */
package ru.prirorio.voice.project

data class MosaicBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    init {
        require(
            left.isFinite() &&
                top.isFinite() &&
                right.isFinite() &&
                bottom.isFinite() &&
                right > left &&
                bottom > top,
        ) { "Invalid mosaic content bounds" }
    }
}
