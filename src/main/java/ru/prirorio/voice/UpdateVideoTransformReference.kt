package ru.prirorio.voice

import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Bound reference to RecorderViewModel.updateVideoTransform with five arguments; the order is
 * clip id, scale, rotation, offsetX, offsetY, and reordering them silently swaps values.
 */
private class UpdateVideoTransformReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    5,
    boundReceiver,
    RecorderViewModel::class.java,
    "updateVideoTransform",
    "updateVideoTransform(Ljava/lang/String;FFFF)V",
    0,
),
    Function5<String, Float, Float, Float, Float, Any?> {
    /**
     * Arguments are forwarded in declared order; all four floats share a type, so a swap would
     * still compile.
     */
    override fun invoke(
        clipId: String,
        scale: Float,
        rotation: Float,
        offsetX: Float,
        offsetY: Float,
    ) {
        (receiver as RecorderViewModel).updateVideoTransform(clipId, scale, rotation, offsetX, offsetY)
    }
}
