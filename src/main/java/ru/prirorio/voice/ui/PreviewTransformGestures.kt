/*
 * Turns touch input into pan, zoom and rotation deltas for a preview, with one gesture per touch
 * sequence. onStart fires on the first down. Deltas are summed only until the movement passes the
 * touch slop. After that, each event's raw deltas go to onDelta and any moved pointers are
 * consumed. The gesture ends once every pointer lifts, or when another handler has consumed a
 * change.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.PI
import kotlin.math.abs

suspend fun PointerInputScope.detectPreviewTransforms(
    onStart: () -> Unit,
    onDelta: (pan: Offset, zoom: Float, rotation: Float) -> Unit
) {
    awaitEachGesture {
        // Not requiring unconsumed input lets the gesture begin even if a child already took the
        // down.
        awaitFirstDown(requireUnconsumed = false)
        onStart()
        var totalPan = Offset.Zero
        var totalZoom = 1f
        var totalRotation = 0f
        var active = false
        do {
            val event = awaitPointerEvent()
            if (event.changes.any { it.isConsumed }) break
            val pan = event.calculatePan()
            val zoom = event.calculateZoom()
            val rotation = event.calculateRotation()
            if (!active) {
                totalPan += pan
                totalZoom *= zoom
                totalRotation += rotation
                // The gesture starts once pan, zoom or rotation has moved past the touch slop.
                val centroid = event.calculateCentroidSize(useCurrent = false)
                // Rotation is measured as arc length, converting degrees to radians and
                // multiplying by the centroid size.
                active = totalPan.getDistance() > viewConfiguration.touchSlop ||
                    abs(1f - totalZoom) * centroid > viewConfiguration.touchSlop ||
                    abs(totalRotation) * centroid * (PI.toFloat() / 180f) >
                    viewConfiguration.touchSlop
            }
            if (active) {
                onDelta(pan, zoom, rotation)
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
