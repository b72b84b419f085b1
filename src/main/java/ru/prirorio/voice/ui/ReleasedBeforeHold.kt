package ru.prirorio.voice.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Follows the [down] pointer until it is released, lost or cancelled (true),
 * or until it moves past the touch slop and a horizontal pan starts (false).
 */
internal suspend fun AwaitPointerEventScope.releasedBeforeHold(
    cancelled: Ref.BooleanRef,
    last: Ref.ObjectRef<Offset>,
    total: Ref.ObjectRef<Offset>,
    dragging: Ref.BooleanRef,
    onPan: (Float) -> Unit,
    down: PointerInputChange,
): Boolean {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // A missing change means the pointer left this event stream, which counts as an end rather
        // than a cancel.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        val pressedCount = event.changes.count { it.pressed }
        // A second finger or a change consumed by another handler cancels the gesture instead of
        // panning.
        if (pressedCount > 1 || change.isConsumed) {
            cancelled.element = true; return true
        }
        if (!change.pressed) return true
        // Pan is measured from the previous event, so total accumulates the path, not the straight
        // offset from down.
        val pan = change.position - last.element; last.element = change.position
        total.element += pan
        // Slop is checked on the full vector, but only the x part is passed on as a horizontal
        // pan.
        if (total.element.getDistance() > viewConfiguration.touchSlop) {
            dragging.element = true; change.consume(); onPan(total.element.x); return false
        }
    }
}
