/*
 * Turns pan, pinch and rotate gestures on the preview into a new scale, rotation and normalized
 * offset for a take, reporting each step through a callback held in state. A local copy of the
 * take accumulates every delta, so consecutive steps build on each other rather than on a state
 * value that may not yet reflect the last report.
 */
package ru.prirorio.voice.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import ru.prirorio.voice.project.VideoLayerTransform
import ru.prirorio.voice.video.VideoTransformCoordinates

/**
 * The callback is read through State at each delta, so the newest lambda is used without
 * restarting gesture detection.
 */
internal class LayerTransformGestures(
    private val currentTakeState: State<TakeUi>,
    private val canvasSize: IntSize,
    private val currentTransformChangedState: State<(String, Float, Float, Float, Float) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var currentTake = currentTakeState.value
        // Scale is clamped to 0.2–4, and rotation stays within (-360, 360) by remainder, so 350 +
        // 20 gives 10. Pan pixels become normalized offsets against the canvas size.
        detectPreviewTransforms(
            // Re-reads the latest take from state before gestures are applied to it
            onStart = { currentTake = currentTakeState.value },
            onDelta = { pan, zoom, rotation ->
                val nextScale = (currentTake.videoScale * zoom).coerceIn(0.2f, 4f)
                val nextRotationDegrees = (currentTake.videoRotationDegrees + rotation) % 360f
                val nextTransform = VideoTransformCoordinates.afterPan(
                    transform = VideoLayerTransform(
                        offsetXNormalized = currentTake.videoOffsetXNormalized,
                        offsetYNormalized = currentTake.videoOffsetYNormalized
                    ),
                    deltaXPixels = pan.x,
                    deltaYPixels = pan.y,
                    widthPixels = canvasSize.width,
                    heightPixels = canvasSize.height
                )
                currentTake = currentTake.copy(
                    videoScale = nextScale,
                    videoRotationDegrees = nextRotationDegrees,
                    videoOffsetXNormalized = nextTransform.offsetXNormalized,
                    videoOffsetYNormalized = nextTransform.offsetYNormalized
                )
                currentTransformChangedState.value(
                    currentTake.id,
                    nextScale,
                    nextRotationDegrees,
                    nextTransform.offsetXNormalized,
                    nextTransform.offsetYNormalized
                )
            }
        )
    }
}
