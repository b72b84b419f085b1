/*
 * Center, size and rotation values with no range checks, unlike MosaicOverlay.
 */
package ru.prirorio.voice.project

data class MosaicPlacement(
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val rotationDegrees: Float,
)
