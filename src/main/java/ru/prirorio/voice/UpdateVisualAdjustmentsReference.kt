/*
 * Wraps RecorderViewModel.updateVisualAdjustments as a two-argument function on a bound receiver,
 * taking a clip id and its adjustments.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.project.VisualAdjustments
import ru.prirorio.voice.ui.RecorderViewModel

private class UpdateVisualAdjustmentsReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    2,
    boundReceiver,
    RecorderViewModel::class.java,
    "updateVisualAdjustments",
    "updateVisualAdjustments(Ljava/lang/String;Lru/prirorio/voice/project/VisualAdjustments;)V",
    0,
),
    Function2<String, VisualAdjustments, Any?> {
    /**
     * Arguments are forwarded in the same order with no checks, so validation lies with the view
     * model.
     */
    override fun invoke(
        clipId: String,
        adjustments: VisualAdjustments,
    ) {
        (receiver as RecorderViewModel).updateVisualAdjustments(clipId, adjustments)
    }
}
