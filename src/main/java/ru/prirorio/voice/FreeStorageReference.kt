/*
 * Wraps RecorderViewModel.freeStorage as a no-argument function on a bound receiver; arity 0
 * matches the "()V" descriptor.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

private class FreeStorageReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    0,
    boundReceiver,
    RecorderViewModel::class.java,
    "freeStorage",
    "freeStorage()V",
    0,
),
    Function0<Any?> {
    /**
     * The cast fails unless the receiver is a RecorderViewModel.
     */
    override fun invoke() {
        (receiver as RecorderViewModel).freeStorage()
    }
}
