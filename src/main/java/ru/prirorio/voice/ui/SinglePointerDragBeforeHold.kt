/*
 * Follows one pointer after its down until it is released, cancelled or starts a drag, and reports
 * which case happened through the shared Ref holders rather than the return value, which is always
 * true. When a drag starts, onDragStart gets the original down position and onDrag gets the
 * current change with the offset from the down.
 */
package ru.prirorio.voice.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Waits until the [down] pointer is released, held past the long-press timeout
 * or moved past the touch slop; a drag starts unless a hold is required and missing.
 */
internal suspend fun AwaitPointerEventScope.singlePointerDragBeforeHold(
    cancelled: Ref.BooleanRef,
    released: Ref.BooleanRef,
    upTime: Ref.LongRef,
    total: Ref.ObjectRef<Offset>,
    down: PointerInputChange,
    lastPosition: Ref.ObjectRef<Offset>,
    requireHold: Boolean,
    dragging: Ref.BooleanRef,
    onDragStart: (Offset) -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit,
): Boolean {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val change = event.changes.firstOrNull { it.id == down.id }
        val pressedCount = event.changes.count { it.pressed }
        // A second pressed pointer, a lost pointer or a change consumed by another handler all
        // cancel the gesture.
        if (pressedCount > 1 || change == null || change.isConsumed) {
            cancelled.element = true
            return true
        }
        if (!change.pressed) {
            released.element = true
            upTime.element = change.uptimeMillis
            change.consume()
            return true
        }
        // The offset is measured from the down, not summed per event: a down at (10,10) now at
        // (14,13) gives (4,3), distance 5.
        total.element = change.position - down.position
        lastPosition.element = change.position
        val held = change.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis
        if (held || total.element.getDistance() > viewConfiguration.touchSlop) {
            // With requireHold set, passing the slop before the timeout cancels instead of
            // dragging.
            if (requireHold && !held) cancelled.element = true
            else {
                dragging.element = true
                onDragStart(down.position)
                change.consume()
                onDrag(change, total.element)
            }
            return true
        }
    }
}
