package ru.prirorio.voice.video

/** Центр слоя в нормализованных координатах кадра (-1..1 от центра, Y вверх), как якорь Media3. */
data class OverlayAnchor(val centerXNormalized: Float, val centerYNormalized: Float) {
    /**
     * Both read the stored fields as they are, with nothing converted.
     */
    val x: Float get() = centerXNormalized
    val y: Float get() = centerYNormalized
}
