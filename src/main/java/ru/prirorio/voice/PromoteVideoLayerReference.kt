/*
 * Wraps RecorderViewModel.promoteVideoLayer as a one-argument function value that calls the method
 * on a bound receiver with a clip id.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

private class PromoteVideoLayerReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RecorderViewModel::class.java,
    "promoteVideoLayer",
    "promoteVideoLayer(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * The cast fails if the bound receiver is null or not a RecorderViewModel.
     */
    override fun invoke(clipId: String) {
        (receiver as RecorderViewModel).promoteVideoLayer(clipId)
    }
}
