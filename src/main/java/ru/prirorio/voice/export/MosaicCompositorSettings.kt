/*
 * Supplies Media3's video compositor with a fixed output canvas and, for each input, a static
 * anchor that places it inside its precomputed MosaicPixelBounds rectangle.
 */
package ru.prirorio.voice.export

import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.StaticOverlaySettings

/** Places each input at the centre of its pixel bounds on the output canvas. */
@OptIn(UnstableApi::class)
internal class MosaicCompositorSettings(
    private val bounds: List<MosaicPixelBounds>,
    private val outputSize: Size,
) : VideoCompositorSettings {
    /**
     * The canvas size ignores the input sizes entirely.
     */
    override fun getOutputSize(inputSizes: List<Size>): Size = outputSize

    override fun getOverlaySettings(inputId: Int, presentationTimeUs: Long): OverlaySettings {
        // inputId indexes bounds directly, so bounds needs one entry per compositor input, in
        // input order.
        val current = bounds[inputId]
        // Anchors are in normalized device coordinates: the pixel centre (left+right)/2 maps to
        // (left+right)/width − 1, and y is flipped because pixel rows grow downward; for width
        // 1000, left 0 and right 500 the x anchor is −0.5.
        return StaticOverlaySettings.Builder()
            .setBackgroundFrameAnchor(
                (current.left + current.right).toFloat() / outputSize.width - 1f,
                1f - (current.top + current.bottom).toFloat() / outputSize.height,
            )
            .setOverlayFrameAnchor(0f, 0f)
            .build()
    }
}
