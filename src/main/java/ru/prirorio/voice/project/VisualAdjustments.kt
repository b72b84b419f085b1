/*
 * Holds the brightness, contrast and saturation for video. It turns them into a 4x5 row-major
 * color matrix for previews and can merge two adjustments into one.
 */
package ru.prirorio.voice.project

data class VisualAdjustments(
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
) {
    init {
        require(brightness in -1f..1f)
        require(contrast in 0f..2f)
        require(saturation in 0f..2f)
    }

    val isNeutral: Boolean
        get() = brightness == 0f && contrast == 1f && saturation == 1f

    fun previewColorMatrix(): FloatArray {
        val inverseSaturation = 1f - saturation
        // These are luminance weights. At saturation 0, each output channel gets the same weighted
        // sum, which gives grey.
        val red = 0.213f * inverseSaturation
        val green = 0.715f * inverseSaturation
        val blue = 0.072f * inverseSaturation
        // Contrast pivots around 128: with contrast 2 the offset is -128, so mid-grey 128 maps to
        // 2·128 - 128 = 128.
        val offset = 255f * brightness + 128f * (1f - contrast)
        return floatArrayOf(
            (red + saturation) * contrast, green * contrast, blue * contrast, 0f, offset,
            red * contrast, (green + saturation) * contrast, blue * contrast, 0f, offset,
            red * contrast, green * contrast, (blue + saturation) * contrast, 0f, offset,
            0f, 0f, 0f, 1f, 0f,
        )
    }

    /**
     * Applies final after this. Final's contrast scales the earlier brightness: 0.5 followed by
     * contrast 2 gives 1.0. Results are clamped back into the init ranges.
     */
    fun then(`final`: VisualAdjustments): VisualAdjustments = VisualAdjustments(
        brightness = (brightness * `final`.contrast + `final`.brightness).coerceIn(-1f, 1f),
        contrast = (contrast * `final`.contrast).coerceIn(0f, 2f),
        saturation = (saturation * `final`.saturation).coerceIn(0f, 2f),
    )

    companion object {
        /** The named looks of the video filter: none, black-and-white and vivid. */
        val FILTERS = mapOf(
            "none" to VisualAdjustments(),
            "mono" to VisualAdjustments(saturation = 0f),
            "vivid" to VisualAdjustments(contrast = 1.2f, saturation = 1.5f),
        )
    }
}
