package ru.prirorio.voice.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * The width arrives as a state object, not a value, so a tap uses the width at tap time even after
 * the layout is resized.
 */
internal fun finalizationWorkspaceTimelineTapHandler(
    onPlayheadChanged: (Long) -> Unit,
    labelWidthPx: Float,
    durationMillis: Long,
    widthPx: MutableState<Float>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { offset ->
        onPlayheadChanged(
            finalizationWorkspaceTimelineTimeAt(
                labelWidthPx,
                durationMillis,
                widthPx,
                offset.x,
            ),
        )
    }
}

/**
 * The timeline starts after the track labels; a tap left of it is the start and one past the end
 * is the end.
 */
internal fun finalizationWorkspaceTimelineTimeAt(
    labelWidthPx: Float,
    durationMillis: Long,
    widthPx: MutableState<Float>,
    x: Float,
): Long {
    val span = (widthPx.value - labelWidthPx).coerceAtLeast(1f)
    return (((x - labelWidthPx) / span).coerceIn(0f, 1f) * durationMillis).toLong()
}
