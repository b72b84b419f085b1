/*
 * Draws mosaic window outlines and track labels over a video preview, and turns touch gestures on
 * that preview into edits of a window's content transform. Window polygons hold coordinates
 * normalized to the canvas, and mosaicPath scales them to pixels for both the border and the guide
 * overlay. MosaicCanvasControls hit-tests each down against the latest mosaic and selects the hit
 * window. It then reports a long press if no pointer event arrives before the timeout, applies
 * pan, zoom and rotation through MosaicEditor once movement passes the slop, and reports a tap on
 * a quick second tap when guides are shown. Each edited mosaic goes out through onChange, and the
 * gesture keeps its own running copy so later frames build on earlier ones.
 */
package ru.prirorio.voice.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import kotlin.math.abs
import ru.prirorio.voice.project.MosaicEditor
import ru.prirorio.voice.project.MosaicGeometry
import ru.prirorio.voice.project.MosaicPoint
import ru.prirorio.voice.project.MosaicWindow
import ru.prirorio.voice.project.VideoMosaic

/**
 * Points are fractions of the canvas, so (0.5, 0.25) on a 400 by 200 canvas lands at (200, 50); an
 * empty list produces no moveTo or lineTo, only close().
 */
internal fun mosaicPath(
    points: List<MosaicPoint>,
    width: Float,
    height: Float,
): Path = Path().apply {
    points.firstOrNull()?.let { moveTo(it.x * width, it.y * height) }
    points.drop(1).forEach { lineTo(it.x * width, it.y * height) }
    close()
}

@Composable
internal fun MosaicWindowBorder(
    window: MosaicWindow,
    width: Float,
    color: Long,
) {
    // Width is a fraction of the canvas width, so 0.01 on a 1080-pixel canvas gives a 10.8-pixel
    // stroke; zero or negative skips drawing.
    if (width <= 0f) return
    Canvas(Modifier.fillMaxSize()) {
        drawPath(
            path = mosaicPath(window.polygon, size.width, size.height),
            color = Color(color),
            // Stroke width is relative to the canvas width.
            style = Stroke(width = width * size.width, join = StrokeJoin.Round),
        )
    }
}

@Composable
internal fun MosaicCanvasControls(
    mosaic: VideoMosaic,
    selectedId: String?,
    mode: MosaicEditMode,
    guides: Boolean,
    onSelected: (String?) -> Unit,
    onWindowTapped: (String) -> Unit = {},
    onWindowLongPressed: (String) -> Unit = {},
    trackLabels: Map<String, MosaicTrackLabel> = emptyMap(),
    onChange: (VideoMosaic) -> Unit,
) {
    // The pointerInput(Unit) block is never restarted, so these updated states let it read the
    // latest mosaic, labels and callbacks rather than the ones from its first composition.
    val current by rememberUpdatedState(mosaic)
    val select by rememberUpdatedState(onSelected)
    val tap by rememberUpdatedState(onWindowTapped)
    val longPress by rememberUpdatedState(onWindowLongPressed)
    val labels by rememberUpdatedState(trackLabels)
    val change by rememberUpdatedState(onChange)
    // Used only for drawing and recomputed when mosaic changes; the gesture resolves its own
    // running copy instead.
    val resolvedWindows = remember(mosaic) { MosaicGeometry.resolve(mosaic) }
    // Window id and uptime of the last single tap, used to detect double taps.
    var previousTap by remember { mutableStateOf<Pair<String, Long>?>(null) }
    // Created once and reused on every draw; textSize is in pixels.
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
    }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .testTag("mosaic-canvas-gestures")
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A down already consumed by another handler ends this gesture without
                    // selecting anything.
                    if (down.isConsumed) return@awaitEachGesture
                    // The down is normalized before hit-testing, so (300, 150) on a 600 by 300
                    // canvas is tested as (0.5, 0.5); a miss ends the gesture.
                    val windowId = MosaicGeometry.hitTest(
                        current,
                        MosaicPoint(
                            down.position.x / size.width,
                            down.position.y / size.height,
                        ),
                    ) ?: return@awaitEachGesture
                    select(windowId)
                    // Holds each edit made during this gesture, because current only changes after
                    // a recomposition.
                    var currentMosaic = current
                    var totalPan = Offset.Zero
                    var totalZoom = 1f
                    var totalRotation = 0f
                    var transformed = false
                    var longPressed = false
                    // The long press is timed from the down, so small moves below the slop do not
                    // restart it.
                    val longPressAt = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis
                    // The time of the latest event, so the remaining wait shrinks: with a 500 ms
                    // timeout, an event 200 ms after the down leaves 300 ms.
                    var eventAt = down.uptimeMillis
                    while (true) {
                        // Until the gesture becomes a transform or long press, wait with the long-press timeout.
                        val event = if (transformed || longPressed) {
                            awaitPointerEvent()
                        } else {
                            // A null result means no pointer event arrived before the long press
                            // was due, which is read below as a long press.
                            withTimeoutOrNull(longPressAt - eventAt) {
                                awaitPointerEvent()
                            }
                        }
                        // After a long press the loop keeps waiting without a timeout, and later
                        // movement no longer edits because edits need longPressed to be false.
                        if (event == null) {
                            longPressed = true
                            longPress(windowId)
                            continue
                        }
                        val changes = event.changes
                        changes.firstOrNull()?.let { eventAt = it.uptimeMillis }
                        // Another handler consuming any change ends this gesture.
                        if (changes.any { it.isConsumed }) break
                        val pan = event.calculatePan()
                        val zoom = event.calculateZoom()
                        val rotation = event.calculateRotation()
                        totalPan += pan
                        totalZoom *= zoom
                        totalRotation += rotation
                        // Once set, transformed stays true; for example a zoom of 1.05 with a
                        // 200-pixel centroid size counts as 10 pixels against the slop, and
                        // rotation must pass 3 degrees.
                        if (!transformed) {
                            val centroidSize = event.calculateCentroidSize(useCurrent = false)
                            transformed = totalPan.getDistance() > viewConfiguration.touchSlop ||
                                abs(totalZoom - 1f) * centroidSize > viewConfiguration.touchSlop ||
                                abs(totalRotation) > 3f
                        }
                        // Only this event's pan, zoom and rotation are applied, since the content
                        // already holds the earlier ones.
                        if (transformed && !longPressed) {
                            // If the window is gone, first() throws, and that failure or one from
                            // updateContent drops this frame and keeps currentMosaic as it was.
                            runCatching {
                                val window = MosaicGeometry.resolve(currentMosaic).first { it.id == windowId }
                                // Window size in normalized units, from contentBounds when present
                                // or else the polygon's extent; a 54-pixel pan on a 1080-pixel
                                // canvas in a window 0.5 wide adds 0.1 to offsetX.
                                val width = (window.contentBounds?.right ?: window.polygon.maxOf { it.x }) -
                                    (window.contentBounds?.left ?: window.polygon.minOf { it.x })
                                val height = (window.contentBounds?.bottom ?: window.polygon.maxOf { it.y }) -
                                    (window.contentBounds?.top ?: window.polygon.minOf { it.y })
                                val content = window.content
                                MosaicEditor.updateContent(
                                    currentMosaic,
                                    windowId,
                                content.copy(
                                        scale = (content.scale * zoom).coerceIn(0.2f, 8f),
                                        offsetX = (
                                            content.offsetX +
                                                pan.x / size.width / width.coerceAtLeast(0.001f)
                                            ).coerceIn(-2f, 2f),
                                        offsetY = (
                                            content.offsetY +
                                                pan.y / size.height / height.coerceAtLeast(0.001f)
                                            ).coerceIn(-2f, 2f),
                                        rotationDegrees = normalizedMosaicAngle(
                                            content.rotationDegrees + rotation,
                                        ),
                                    ),
                                )
                            }.getOrNull()?.let { updated ->
                                currentMosaic = updated
                                change(updated)
                            }
                            // Consuming the changes marks this gesture as handled for other
                            // pointer handlers.
                            event.changes.forEach { it.consume() }
                        }
                        // The gesture ends once every pointer is up.
                        if (changes.none { it.pressed }) break
                    }
                    // Double taps count only with guides shown and without transform or long
                    // press; a down on the same window within the double-tap timeout of the
                    // previous down fires tap and clears the record, otherwise it starts a new
                    // one.
                    if (!transformed && !longPressed && guides) {
                        val previous = previousTap
                        if (previous != null && previous.first == windowId &&
                            down.uptimeMillis - previous.second <= viewConfiguration.doubleTapTimeoutMillis
                        ) {
                            tap(windowId)
                            previousTap = null
                        } else {
                            previousTap = windowId to down.uptimeMillis
                        }
                    }
                }
            },
    ) {
        if (guides) {
            // Drawing in reverse paints the first resolved window last, on top of the others.
            resolvedWindows.asReversed().forEach { window ->
                val selected = window.id == selectedId
                drawPath(
                    path = mosaicPath(window.polygon, size.width, size.height),
                    color = if (selected) Color(0xFF24EF89) else Color.White.copy(alpha = 0.55f),
                    style = Stroke(
                        width = if (selected) 3f else 1.5f,
                        join = StrokeJoin.Round,
                        pathEffect = if (window.trackId == null) {
                            // Windows without a track are outlined dashed.
                            PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
                        } else null,
                    ),
                )
                window.trackId?.let { trackId ->
                    val label = labels[trackId] ?: return@let
                    val minX = window.polygon.minOf { it.x } * size.width
                    val minY = window.polygon.minOf { it.y } * size.height
                    // Text width plus 16 pixels of padding, capped at the canvas width minus 8.
                    val width = (labelPaint.measureText(label.name) + 16f)
                        .coerceAtMost(size.width - 8f)
                    // coerceAtLeast keeps the upper bound from falling below 4 on a small canvas,
                    // because coerceIn throws when its maximum is below its minimum.
                    val left = (minX + 5f).coerceIn(4f, (size.width - width - 4f).coerceAtLeast(4f))
                    val top = (minY + 5f).coerceIn(4f, (size.height - 28f).coerceAtLeast(4f))
                    drawRoundRect(
                        color = Color(label.colorArgb),
                        topLeft = Offset(left, top),
                        size = androidx.compose.ui.geometry.Size(width, 23f),
                        cornerRadius = CornerRadius(8f, 8f),
                    )
                    // The baseline sits 16 pixels below the top of the 23-pixel label and 8 pixels
                    // in from its left edge.
                    drawContext.canvas.nativeCanvas.drawText(
                        label.name,
                        left + 8f,
                        top + 16f,
                        labelPaint,
                    )
                }
            }
        }
    }
}

/**
 * Wraps to the range -180 up to but not including 180; for example 190 gives 370 % 360 = 10, then
 * 10 - 180 = -170, and the added 360 handles Kotlin's negative remainders, so -190 gives 170.
 */
private fun normalizedMosaicAngle(value: Float): Float =
    (((value + 180f) % 360f) + 360f) % 360f - 180f
