/*
 * Wraps RecorderViewModel.moveSelectedTake as a one-argument function on a bound receiver; "J" in
 * the descriptor is a primitive long.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

private class MoveSelectedTakeReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RecorderViewModel::class.java,
    "moveSelectedTake",
    "moveSelectedTake(J)V",
    0,
),
    Function1<Long, Any?> {
    /**
     * The cast fails if the bound receiver is null or not a RecorderViewModel.
     */
    override fun invoke(position: Long) {
        (receiver as RecorderViewModel).moveSelectedTake(position)
    }
}
