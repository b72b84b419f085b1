/*
 * Divides a mosaic node into two children. The init rejects a non-finite angle and any position
 * outside 0.05 to 0.95, which also guards decoded input.
 */
package ru.prirorio.voice.project

data class MosaicSplit(
    val angleDegrees: Float,
    val position: Float, val first: MosaicNode, val second: MosaicNode) {
    init {
        require(angleDegrees.isFinite()) { "Mosaic split angle must be finite" }
        require(position.isFinite() && position in MIN_POSITION..MAX_POSITION) { "Mosaic split position is out of range" }
    }
    companion object {
        const val MIN_POSITION = 0.05F
        const val MAX_POSITION = 0.95F
    }
}
