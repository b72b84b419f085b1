package ru.prirorio.voice.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.coroutines.cancellation.CancellationException

/**
 * One-pointer press, long press and drag. The press is reported on touch down. Holding still for
 * the long-press timeout reports a long press and ends the gesture; moving past the touch slop
 * first starts a drag that reports each change with its delta until release ends it. A second
 * pointer, a lost pointer or a change consumed elsewhere cancels the gesture.
 */
suspend fun PointerInputScope.detectSinglePointerDrag(
    onPress: () -> Unit,
    onLongPress: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit,
    onDragEnd: () -> Unit,
    onCancel: () -> Unit,
) {
    // Each pass covers one gesture, from the first down until it ends or is cancelled.
    awaitEachGesture {
        // Already consumed downs are accepted, so this still starts under other handlers.
        val down = awaitFirstDown(requireUnconsumed = false)
        // This fires before it is known whether the gesture will be a tap, a long press or a drag.
        onPress()
        // The change that crossed the slop; stays null after a release or a cancel.
        var slopChange: PointerInputChange? = null
        // null means the timeout passed with the pointer still down and within the slop.
        val settled = withTimeoutOrNull<Unit>(viewConfiguration.longPressTimeoutMillis) {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                // Any of these ends the gesture through onCancel. Returning Unit makes settled
                // non-null, so no long press follows.
                if (change == null || change.isConsumed || event.changes.count { it.pressed } > 1) {
                    onCancel()
                    return@withTimeoutOrNull
                }
                // A release before the timeout is a plain tap. Only onPress has been reported for
                // it.
                if (!change.pressed) {
                    // Consuming the up keeps outer detectors from treating this tap as their own.
                    change.consume()
                    return@withTimeoutOrNull
                }
                // Distance is measured from the down position, not the last event.
                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                    slopChange = change
                    return@withTimeoutOrNull
                }
            }
        }
        if (settled == null) {
            onLongPress()
            // The rest of a long press is swallowed, so it neither drags nor taps elsewhere.
            while (true) {
                // A lost pointer also ends the swallowing.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                change.consume()
                if (!change.pressed) break
            }
            return@awaitEachGesture
        }
        // Null here means a release or a cancel. A cancel has already been reported.
        val start = slopChange ?: return@awaitEachGesture
        onDragStart()
        try {
            // The first delta is the whole distance from down, so the drag follows the finger.
            onDrag(start, start.position - down.position)
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                // The same rules apply here as before the slop.
                if (change == null || change.isConsumed || event.changes.count { it.pressed } > 1) {
                    onCancel()
                    break
                }
                if (!change.pressed) {
                    change.consume()
                    onDragEnd()
                    break
                }
                // Events without movement, such as a pressure change, report no drag.
                if (change.positionChanged()) onDrag(change, change.positionChange())
            }
        } catch (cancelled: CancellationException) {
            // A restarted or removed pointer input still clears the drag state.
            onCancel()
            // Rethrowing lets the coroutine's cancellation go on.
            throw cancelled
        }
    }
}

/**
 * Reports the touch-down position of a tap on the ruler at once, then each position of a
 * horizontal drag that passes the touch slop, until the pointer is released.
 */
suspend fun PointerInputScope.detectRulerSeek(onSeek: (position: Offset) -> Unit) {
    awaitEachGesture {
        // Unlike the other two detectors, this one needs an unconsumed down, so a down taken by
        // another handler does not seek.
        val down = awaitFirstDown()
        onSeek(down.position)
        // null when the pointer is released or consumed elsewhere before the slop: a plain tap.
        val dragStart = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ ->
            change.consume()
        } ?: return@awaitEachGesture
        // The position at the slop is reported, so seeking jumps from the tap point to the finger.
        onSeek(dragStart.position)
        // horizontalDrag returns when the pointer lifts or its change is consumed elsewhere.
        horizontalDrag(dragStart.id) { change ->
            onSeek(change.position)
            change.consume()
        }
    }
}

/**
 * Reports centroid, pan and zoom of each pointer event while two or more pointers are down, and
 * consumes those events' changes; a single pointer is left to other handlers.
 */
suspend fun PointerInputScope.detectTwoFingerTimelineTransform(
    onTransform: (centroid: Offset, pan: Offset, zoom: Float) -> Unit,
) {
    awaitEachGesture {
        // Already consumed downs are accepted, so a pinch starting on a clip still zooms.
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            // One-finger events pass through unreported and unconsumed.
            if (event.changes.count { it.pressed } >= 2) {
                // The centroid counts only pointers down before and after this event; it is
                // unspecified when all of them have just come down.
                val centroid = event.calculateCentroid()
                if (centroid.isSpecified) {
                    onTransform(centroid, event.calculatePan(), event.calculateZoom())
                    // Changes are consumed only when a transform was reported.
                    event.changes.forEach { it.consume() }
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
