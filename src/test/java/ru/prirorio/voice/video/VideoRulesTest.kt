package ru.prirorio.voice.video

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.VideoLayerTransform
import ru.prirorio.voice.ui.TakeUi
import ru.prirorio.voice.ui.visibleLayers

/** The rules under the video preview: fitting layers on the 9:16 canvas, their offsets, and their stacking. */
class VideoRulesTest {
    @Test
    fun layersFitTheCanvasByTheirDisplayAspect() {
        // The largest 9:16 canvas in a viewport; content wider than the canvas fills its width, narrower its height.
        assertEquals(FittedVideoLayer(607.5f, 1_080f), VideoLayerGeometry.compositionCanvas(1_080, 1_080))
        // Wider than the 900:1600 canvas, so the width stays 900 and the height is 900 / (16/9) =
        // 506.25.
        assertEquals(FittedVideoLayer(900f, 506.25f), VideoLayerGeometry.fitInside(900, 1_600, 16f / 9))
        assertEquals(FittedVideoLayer(500f, 1_000f), VideoLayerGeometry.fitInside(1_000, 1_000, 0.5f))
        // An unusable aspect falls back to 9:16, and a canvas without size counts as 1 px.
        listOf(Float.NaN, Float.POSITIVE_INFINITY, 0f, -1f).forEach { assertEquals(FittedVideoLayer(900f, 1_600f), VideoLayerGeometry.fitInside(900, 1_600, it)) }
        // Both sides count as 1 px, so the 9:16 layer gets height 1 and width 0.5625.
        assertEquals(FittedVideoLayer(9f / 16, 1f), VideoLayerGeometry.fitInside(0, -5, 9f / 16))
        // A quarter turn either way swaps the encoded sides, a half turn does not; no size gives 9:16.
        listOf(90 to 0.5625f, -90 to 0.5625f, 180 to 16f / 9).forEach { (degrees, aspect) ->
            assertEquals(aspect, VideoLayerGeometry.displayAspectRatio(1_920, 1_080, degrees), 1e-6f)
        }
        assertEquals(9f / 16, VideoLayerGeometry.displayAspectRatio(0, 1_080, 0))
    }

    @Test
    fun offsetsAreHalvesOfTheCanvasAndPansAddToThem() {
        val transform = VideoLayerTransform(scale = 2f, offsetXNormalized = 0.5f, offsetYNormalized = -0.25f)
        // An offset of 1 moves the centre by half the side; the composer's anchor has Y upwards.
        assertEquals(PreviewTranslation(270f, -240f), VideoTransformCoordinates.previewTranslation(transform, 1_080, 1_920))
        assertEquals(OverlayAnchor(0.5f, 0.25f), VideoTransformCoordinates.overlayAnchor(transform))
        // A pan adds its pixels back in those halves, keeps the rest, and stops at two sides either way.
        assertEquals(transform.copy(offsetXNormalized = 1f, offsetYNormalized = 0.25f), VideoTransformCoordinates.afterPan(transform, 270f, 480f, 1_080, 1_920))
        // 5000 / 540 and -5000 / 960 go past two halves, so both stop at 2 and -2.
        assertEquals(transform.copy(offsetXNormalized = 2f, offsetYNormalized = -2f), VideoTransformCoordinates.afterPan(transform, 5_000f, -5_000f, 1_080, 1_920))
        // A canvas without size counts as 1 px.
        assertEquals(transform.copy(offsetXNormalized = 1.5f), VideoTransformCoordinates.afterPan(transform, 0.5f, 0f, 0, 1_920))
    }

    @Test
    fun theLayersOfThePlayheadStackByZIndexThenLane() {
        fun take(id: String, kind: ClipMediaKind, offset: Long, z: Int = 0, order: Int = 0) = TakeUi(
            id, id, 2_000, 0, 2_000, kind != ClipMediaKind.AUDIO, imagePath = "$id.png".takeIf { kind == ClipMediaKind.IMAGE },
            videoPath = "$id.mp4".takeIf { kind == ClipMediaKind.VIDEO }, offsetMillis = offset, trackOrder = order, videoZIndex = z, mediaKind = kind,
        )
        // The audio take never shows, though it covers 1000; under the same z, the higher
        // trackOrder goes below.
        val takes = listOf(
            take("upper", ClipMediaKind.VIDEO, 0, order = 0), take("lower", ClipMediaKind.VIDEO, 500, order = 1),
            take("raised", ClipMediaKind.IMAGE, 1_000, z = 1, order = 2), take("voice", ClipMediaKind.AUDIO, 0),
            take("later", ClipMediaKind.VIDEO, 2_000, z = 5),
        )
        // Bottom first; a clip shows from its start until (not at) its end.
        assertEquals(listOf("lower", "upper", "raised"), visibleLayers(takes, 1_000).map { it.id })
        // At 2000 "upper" has ended; "later" starts there and goes on top with z 5.
        assertEquals(listOf("lower", "raised", "later"), visibleLayers(takes, 2_000).map { it.id })
    }
}
