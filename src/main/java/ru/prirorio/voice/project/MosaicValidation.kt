/*
 * Holds input checks for mosaic identifiers and angles; each check throws IllegalArgumentException
 * when its condition fails.
 */
package ru.prirorio.voice.project

fun validateMosaicId(id: String) {
    require(id.isNotBlank() && id.length <= 128 && id.none { it.isISOControl() }) {
        "Invalid mosaic identifier"
    }
}

// Maps any finite angle into the range [-180, 180).
fun normalizedMosaicAngle(angle: Float): Float {
    require(angle.isFinite()) { "Mosaic angle must be finite" }
    // Adding 540 makes a negative remainder positive: 190 gives (190 + 540) % 360 = 10, and 10 -
    // 180 = -170.
    return ((angle % 360f + 540f) % 360f) - 180f
}
