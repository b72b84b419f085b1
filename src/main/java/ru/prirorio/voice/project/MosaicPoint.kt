/*
 * Coordinate pair whose constructor throws if either value is NaN or infinite.
 */
package ru.prirorio.voice.project

data class MosaicPoint(val x: Float, val y: Float) {
    init { require(x.isFinite() && y.isFinite()) { "Mosaic point must be finite" } }
}
