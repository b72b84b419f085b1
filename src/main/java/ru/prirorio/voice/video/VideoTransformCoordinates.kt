/*
 * Converts a VideoLayerTransform's normalized offsets, where 1 shifts the centre by half the width
 * or height, into preview pixels and into an overlay anchor. It also maps a pixel drag back into
 * clamped offsets.
 */
package ru.prirorio.voice.video

import ru.prirorio.voice.project.VideoLayerTransform

object VideoTransformCoordinates {
    fun previewTranslation(
        transform: VideoLayerTransform,
        widthPixels: Int,
        heightPixels: Int,
    ): PreviewTranslation = PreviewTranslation(
        xPixels = transform.offsetXNormalized * widthPixels / 2f,
        yPixels = transform.offsetYNormalized * heightPixels / 2f,
    )

    /**
     * Y is negated, so the anchor's vertical axis runs opposite to the transform's.
     */
    fun overlayAnchor(transform: VideoLayerTransform): OverlayAnchor = OverlayAnchor(
        centerXNormalized = transform.offsetXNormalized,
        centerYNormalized = -transform.offsetYNormalized,
    )

    fun afterPan(
        transform: VideoLayerTransform,
        deltaXPixels: Float,
        deltaYPixels: Float,
        widthPixels: Int,
        heightPixels: Int,
    ): VideoLayerTransform = transform.copy(
        offsetXNormalized = (
            transform.offsetXNormalized + deltaXPixels * 2f / widthPixels.coerceAtLeast(1)
            ).coerceIn(-2f, 2f),
        offsetYNormalized = (
            transform.offsetYNormalized + deltaYPixels * 2f / heightPixels.coerceAtLeast(1)
            ).coerceIn(-2f, 2f),
    )
}
