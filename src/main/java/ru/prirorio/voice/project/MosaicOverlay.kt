/*
 * Immutable mosaic overlay whose init block throws IllegalArgumentException when id, any trackId,
 * the center, the size or the rotation fails its check.
 */
package ru.prirorio.voice.project

data class MosaicOverlay(
    val id: String,
    val shape: MosaicShape,
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    val width: Float = 0.50f,
    val height: Float = 0.35f,
    val rotationDegrees: Float = 0f,
    val trackId: String? = null,
    val content: MosaicContent = MosaicContent(),
    val borderStyle: MosaicBorderStyle? = null,
) {
    init {
        validateMosaicId(id)
        // A null trackId skips validation.
        trackId?.let(::validateMosaicId)
        // The center may sit outside the frame: centerX 1.5 passes, 2.5 throws.
        require(centerX.isFinite() && centerX in -1f..2f && centerY.isFinite() && centerY in -1f..2f) {
            "Mosaic overlay center is out of range"
        }
        // Width 0.04 throws, while 2.0 passes.
        require(width.isFinite() && width in 0.05f..2f && height.isFinite() && height in 0.05f..2f) {
            "Mosaic overlay size is out of range"
        }
        // Any finite angle passes, such as 720, without normalizing.
        require(rotationDegrees.isFinite()) { "Mosaic overlay rotation must be finite" }
    }
}
