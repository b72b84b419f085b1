package ru.prirorio.voice

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Wraps RecorderViewModel.undoLastEdit as a no-argument function on a bound receiver, matching the
 * "()V" descriptor.
 */
private class UndoLastEditReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    0,
    boundReceiver,
    RecorderViewModel::class.java,
    "undoLastEdit",
    "undoLastEdit()V",
    0,
),
    Function0<Any?> {
    /**
     * The cast fails unless the receiver is a RecorderViewModel.
     */
    override fun invoke() {
        (receiver as RecorderViewModel).undoLastEdit()
    }
}
