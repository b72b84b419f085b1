package ru.prirorio.voice.project

import java.io.File
import java.nio.file.Files
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the video layout editor: window geometry, splits, overlays, stored layouts. */
class MosaicRulesTest {
    /**
     * Window ids come in resolve order, with overlays first.
     */
    private val windowIds = { mosaic: VideoMosaic -> MosaicGeometry.resolve(mosaic).map { it.id } }

    @Test
    fun windowsAreCutOnTheVisibleFrameAndOverlaysComeFirst() {
        val topBottom = MosaicGeometry.resolve(MosaicEditor.preset(MosaicPreset.TOP_BOTTOM, emptyList()))
        // y grows downward, so the first window's lowest edge is at 0.5, the middle of the frame.
        assertEquals(listOf(0.5f, 1f), topBottom.map { window -> window.polygon.maxOf { it.y } })
        // A 45° split runs at 45° on the 9:16 frame: through the centre, from (0, 0.78125) to (1, 0.21875).
        val diagonal = MosaicEditor.preset(MosaicPreset.DIAGONAL, emptyList())
        MosaicGeometry.resolve(diagonal).forEach { assertEquals(0.5f, MosaicGeometry.area(it.polygon), 1e-5f) }
        val (upper, lower) = windowIds(diagonal)
        // The probes sit just above and below 0.78125 at the left edge and 0.21875 at the right.
        assertEquals(listOf(upper, lower, upper, lower), listOf(0.77f, 0.79f, 0.21f, 0.23f).mapIndexed { index, y ->
            MosaicGeometry.hitTest(diagonal, MosaicPoint(if (index < 2) 0.001f else 0.999f, y))
        })
        // An overlay is hit before the tile under it; one wholly off the frame is dropped; one partly
        // off keeps its full box for its picture.
        val circle = MosaicEditor.preset(MosaicPreset.TWO_CIRCLES, emptyList())
        assertEquals(listOf("shape-2", "window-1"), windowIds(circle))
        assertEquals("shape-2", MosaicGeometry.hitTest(circle, MosaicPoint(0.25f, 0.25f)))
        assertEquals("window-1", MosaicGeometry.hitTest(circle, MosaicPoint(0.8f, 0.8f)))
        // "off" spans −0.95..−0.85 and lies wholly outside. "edge" is centred on the left border.
        val parked = circle.copy(overlays = listOf(MosaicOverlay("off", MosaicShape.RECTANGLE, centerX = -0.9f, width = 0.1f), MosaicOverlay("edge", MosaicShape.RECTANGLE, centerX = 0f)))
        val edge = MosaicGeometry.resolve(parked).single { it.id == "edge" }
        assertEquals(listOf("edge", "window-1"), windowIds(parked))
        // Only the visible half, 0..0.25, of edge's −0.25..0.25 box is in its polygon.
        assertEquals(0.25f, edge.polygon.maxOf { it.x } - edge.polygon.minOf { it.x }, 1e-5f)
        assertEquals(-0.25f, edge.contentBounds!!.left, 1e-5f)
        // A 16:9 picture covers the whole 9:16 frame at its height; scale and offset move it.
        val full = MosaicGeometry.resolve(VideoMosaic(MosaicNode("w", content = MosaicContent(scale = 2f, offsetX = 0.25f)))).single()
        val placement = MosaicGeometry.contentPlacement(full, 16f / 9f)
        // A 16:9 picture at the 9:16 frame's height is (16/9)/(9/16) = 256/81 frames wide. Scale 2
        // doubles both sides, and offsetX 0.25 moves its centre to 0.75.
        listOf(0.75f to placement.centerX, 0.5f to placement.centerY, 2f * 256f / 81f to placement.width, 2f to placement.height)
            .forEach { (expected, actual) -> assertEquals(expected, actual, 1e-4f) }
        // An aspect ratio of zero is refused.
        assertThrows(IllegalArgumentException::class.java) { MosaicGeometry.contentPlacement(full, 0f) }
    }

    @Test
    fun presetsSplitsAndAssignmentsKeepEveryTrackInOneWindow() {
        // Six tracks are more than any offered layout has windows, so only the first n are placed.
        val tracks = listOf("a", "b", "c", "d", "e", "f")
        // Every layout offered for n tracks has n windows, filled in window order.
        (2..5).forEach { n ->
            MosaicPreset.layoutsForWindowCount(n).forEach { kind ->
                val windows = MosaicGeometry.resolve(MosaicEditor.preset(kind, tracks))
                assertEquals("$kind", tracks.take(n), windows.map { it.trackId })
            }
        }
        // A split keeps the window's id for the split; the track and picture go to the first half.
        val zoomed = MosaicContent(scale = 2f)
        val single = MosaicEditor.updateContent(MosaicEditor.preset(MosaicPreset.SINGLE, listOf("a")), "window-1", zoomed)
        // 450° is normalized to 90°.
        val split = MosaicEditor.split(single, "window-1", 450f)
        assertEquals(90f, split.root.split!!.angleDegrees)
        assertEquals(listOf("a" to zoomed, null to MosaicContent()), MosaicGeometry.resolve(split).map { it.trackId to it.content })
        // After the split, "window-1" names the split, not a window, so it can't be split again.
        // An overlay can never be split.
        assertThrows(IllegalArgumentException::class.java) { MosaicEditor.split(split, "window-1", 0f) }
        assertThrows(IllegalArgumentException::class.java) { MosaicEditor.split(MosaicEditor.preset(MosaicPreset.TWO_CIRCLES, emptyList()), "shape-2", 0f) }
        // Nine nested splits go past the depth limit.
        assertThrows(IllegalArgumentException::class.java) {
            (1..9).fold(single) { mosaic, _ -> MosaicEditor.split(mosaic, MosaicGeometry.resolve(mosaic).first().id, 0f) }
        }
        // Moving a window's frame moves its parent split, within 5 %..95 %; an overlay has none.
        val second = windowIds(split)[1]
        // Asking for position 2 is clamped to 0.95.
        assertEquals(0.95f, MosaicEditor.updateNearestWindowFrame(split, second, 90f, 2f).root.split!!.position)
        val circles = MosaicEditor.preset(MosaicPreset.TWO_CIRCLES, listOf("a", "b"))
        // Moving an overlay's frame leaves the layout unchanged.
        assertEquals(circles, MosaicEditor.updateNearestWindowFrame(circles, "shape-2", 0f, 0.3f))
        // Giving a track to another window takes it from the first; null empties only the target.
        val moved = MosaicEditor.assign(split, second, "a")
        assertEquals(listOf(null, "a"), MosaicGeometry.resolve(moved).map { it.trackId })
        assertEquals(listOf(null, null), MosaicGeometry.resolve(MosaicEditor.assign(moved, second, null)).map { it.trackId })
        // Duplicates are skipped: b, a fill the two windows and "c" has nowhere to go.
        assertEquals(listOf("b", "a"), MosaicGeometry.resolve(MosaicEditor.assignInOrder(split, listOf("b", "b", "a", "c"))).map { it.trackId })
    }

    @Test
    fun overlaysStackFrontFirstAndMoveOneStepAtATime() {
        val shapes = MosaicEditor.preset(MosaicPreset.FOUR_SHAPES, listOf("a", "b", "c", "d"))
        val added = MosaicEditor.addOverlay(shapes, MosaicShape.OVAL)
        // A new overlay goes to the front of the overlay list.
        assertEquals(listOf(MosaicShape.OVAL, MosaicShape.CIRCLE, MosaicShape.DIAMOND, MosaicShape.HEXAGON), added.overlays.map { it.shape })
        assertEquals(0.28125f, added.overlays[0].height)
        val oval = added.overlays[0].id
        // The front overlay can't move further forward, so the layout is unchanged.
        assertEquals(added, MosaicEditor.reorderOverlay(added, oval, towardFront = true))
        // Each call moves one step back: [oval, 2, 3, 4] → [2, oval, 3, 4] → [2, 3, oval, 4].
        val back = MosaicEditor.reorderOverlay(MosaicEditor.reorderOverlay(added, oval, false), oval, false)
        assertEquals(listOf("shape-2", "shape-3", oval, "shape-4"), back.overlays.map { it.id })
        assertEquals(listOf("shape-2", "shape-3", "shape-4"), MosaicEditor.removeOverlay(back, oval).overlays.map { it.id })
        // The oval's id is not in the plain preset, so removal is refused.
        assertThrows(IllegalArgumentException::class.java) { MosaicEditor.removeOverlay(shapes, oval) }
        // A replaced overlay brings its track along, taking it from its old window; angles wrap to -180..180.
        val turned = MosaicEditor.updateOverlay(added, added.overlays[0].copy(rotationDegrees = 270f, trackId = "d", centerX = 0.6f))
        assertEquals(Triple(-90f, 0.6f, "d"), turned.overlays[0].let { Triple(it.rotationDegrees, it.centerX, it.trackId) })
        assertNull(turned.root.trackId)
    }

    @Test
    fun layoutsAndPresetsSurviveStorage() {
        val mosaic = MosaicEditor.updateWindowBorder(
            MosaicEditor.updateOverlay(
                MosaicEditor.split(MosaicEditor.preset(MosaicPreset.TWO_CIRCLES, listOf("a", "b")), "window-1", 30f),
                MosaicOverlay("shape-2", MosaicShape.CIRCLE, 0.3f, 0.4f, 0.5f, 0.2f, 15f, "a", MosaicContent(1.5f, 0.1f, -0.2f, 5f)),
            ),
            "shape-2", MosaicBorderStyle(0.01f, 0xFF00FF00L),
        ).copy(borderWidth = 0.02f, borderColor = 0xFF112233L)
        val properties = Properties()
        MosaicPropertiesCodec.encode(properties, "mosaic", mosaic)
        assertEquals(mosaic, MosaicPropertiesCodec.decode(properties, "mosaic"))
        // A node that is its own child is refused; a null layout erases every key.
        val looped = (properties.clone() as Properties).apply { setProperty("mosaic.node.0.first", "0") }
        assertThrows(IllegalArgumentException::class.java) { MosaicPropertiesCodec.decode(looped, "mosaic") }
        MosaicPropertiesCodec.encode(properties, "mosaic", null)
        // Encoding null removes every key under the prefix. Nothing else is stored here, so the
        // map empties.
        assertTrue(properties.isEmpty)
        assertNull(MosaicPropertiesCodec.decode(properties, "mosaic"))

        // Presets keep layouts without tracks, under names unique regardless of case.
        val file = File(Files.createTempDirectory("presets").toFile(), "mosaic-presets.properties")
        // Surrounding spaces are trimmed from the name.
        val saved = MosaicPresetRepository(file).apply { save(" Мой ", mosaic) }
        // The duplicate check ignores case, Cyrillic included.
        assertThrows(IllegalArgumentException::class.java) { saved.save("МОЙ", mosaic) }
        val reloaded = MosaicPresetRepository(file).presets.single()
        assertEquals("Мой" to MosaicEditor.clearAssignments(mosaic), reloaded.name to reloaded.mosaic)
        // Applying a preset assigns the given tracks in window order.
        assertEquals(MosaicEditor.assignInOrder(reloaded.mosaic, listOf("x")), MosaicPresetRepository(file).apply(reloaded.id, listOf("x")))
        // An unreadable file is kept as it is: nothing is loaded and nothing may be written over it.
        file.writeText("version=2\n")
        val broken = MosaicPresetRepository(file)
        assertNotNull(broken.loadError)
        // Saving over an unreadable file is refused, so it isn't overwritten.
        assertThrows(IllegalStateException::class.java) { broken.save("Новый", mosaic) }
        assertEquals("version=2\n", file.readText())
    }
}
