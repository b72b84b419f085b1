package ru.prirorio.voice.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.stationaryHold(durationMillis: Long, onHeld: () -> Unit) {
    // Already consumed downs still start a hold, so other handlers cannot block it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A timeout (null) means the pointer stayed down and still for the whole duration.
    val completed = withTimeoutOrNull(durationMillis) { awaitHoldBroken(down) } != null
    if (!completed) onHeld()
}
