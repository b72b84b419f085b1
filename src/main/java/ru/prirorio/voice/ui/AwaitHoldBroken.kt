package ru.prirorio.voice.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** Returns true as soon as the [down] pointer stops being a single stationary press. */
internal suspend fun AwaitPointerEventScope.awaitHoldBroken(down: PointerInputChange): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        // Any end, cancel or movement returns true, so a timeout is the only way to report a still
        // hold.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        // This counts every pointer, so a second finger breaks the hold even while the first stays
        // still.
        val pressedCount = event.changes.count { it.pressed }
        // A consumed change means another handler has already taken this gesture.
        if (pressedCount > 1 || change.isConsumed || !change.pressed) return true
        // Distance is measured from the original down position, not the last event.
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) return true
    }
}
