package ru.prirorio.voice.project

/** Per-clip transform of a video layer on the preview canvas. */
data class VideoLayerTransform(
    val scale: Float = 1f,
    val rotationDegrees: Float = 0f,
    val offsetXNormalized: Float = 0f,
    val offsetYNormalized: Float = 0f,
    val zIndex: Int = 0,
    /** Shown mirrored left to right. */
    val mirrored: Boolean = false,
    /** Fills the frame, cropping what overflows, instead of fitting inside it. */
    val fill: Boolean = false,
) {
    /**
     * Offsets are normalized to canvas size and limited to two widths either way; scale stays
     * within 0.2 to 4.
     */
    init {
        require(scale in 0.2f..4f)
        require(offsetXNormalized in -2f..2f)
        require(offsetYNormalized in -2f..2f)
    }
}
