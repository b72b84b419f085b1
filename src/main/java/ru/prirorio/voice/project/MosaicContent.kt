/*
 * Holds a scale, offset and rotation for mosaic content, range-checked on construction.
 */
package ru.prirorio.voice.project

data class MosaicContent(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val rotationDegrees: Float = 0f,
) {
    init {
        require(scale in 0.2f..8f) { "Mosaic content scale is out of range" }
        require(offsetX in -2f..2f && offsetY in -2f..2f) { "Mosaic content offset is out of range" }
        // Rotation has no range, so 720 passes; only NaN and infinity fail.
        require(rotationDegrees.isFinite()) { "Mosaic content rotation must be finite" }
    }
}
