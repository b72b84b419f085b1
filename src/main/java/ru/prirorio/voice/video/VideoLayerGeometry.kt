/*
 * Computes the largest 9:16 canvas that fits a viewport and the largest rectangle of a given ratio
 * that fits inside a canvas, both as float-pixel FittedVideoLayer. compositionCanvas is simply
 * fitInside with the fixed 9:16 ratio.
 */
package ru.prirorio.voice.video

/**
 * Canvas композиции 9:16 и aspect-fit видео внутри него.
 */
object VideoLayerGeometry {
    private const val FALLBACK_ASPECT_RATIO = 9f / 16f

    /** Максимальный canvas 9:16, помещающийся во вьюпорт. */
    fun compositionCanvas(
        viewportWidthPixels: Int,
        viewportHeightPixels: Int,
    ): FittedVideoLayer = fitInside(viewportWidthPixels, viewportHeightPixels, FALLBACK_ASPECT_RATIO)

    fun fitInside(
        canvasWidthPixels: Int,
        canvasHeightPixels: Int,
        contentAspectRatio: Float,
    ): FittedVideoLayer {
        val canvasWidth = canvasWidthPixels.coerceAtLeast(1).toFloat()
        val canvasHeight = canvasHeightPixels.coerceAtLeast(1).toFloat()
        // A zero, negative, NaN or infinite ratio falls back to 9:16, so the division below stays
        // finite.
        val aspect = contentAspectRatio.takeIf { it.isFinite() && it > 0f } ?: FALLBACK_ASPECT_RATIO
        val canvasAspect = canvasWidth / canvasHeight
        // Content at least as wide as the canvas fills its width: 16:9 in 1080x1920 gives
        // 1080x607.5, while 9:16 in 1920x1080 fills the height, giving 607.5x1080.
        return if (aspect >= canvasAspect) {
            FittedVideoLayer(
                widthPixels = canvasWidth,
                heightPixels = canvasWidth / aspect,
            )
        } else {
            FittedVideoLayer(
                widthPixels = canvasHeight * aspect,
                heightPixels = canvasHeight,
            )
        }
    }

    /** Пропорции encoded buffer с учётом rotation metadata, в отображаемых единицах. */
    fun displayAspectRatio(
        encodedWidth: Int,
        encodedHeight: Int,
        rotationDegrees: Int,
    ): Float {
        if (encodedWidth <= 0 || encodedHeight <= 0) return FALLBACK_ASPECT_RATIO
        val rawAspect = encodedWidth.toFloat() / encodedHeight
        // Maps negative angles into 0..359, so -90 becomes 270; at 90 or 270 the ratio inverts, so
        // 1920x1080 gives 0.5625.
        val normalizedRotation = ((rotationDegrees % 360) + 360) % 360
        return if (normalizedRotation == 90 || normalizedRotation == 270) {
            1f / rawAspect
        } else {
            rawAspect
        }
    }
}
