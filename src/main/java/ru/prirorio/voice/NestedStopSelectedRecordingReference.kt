/*
 * Wraps MainActivity.stopSelectedRecording as a no-argument function, bound to an activity rather
 * than the view model.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class NestedStopSelectedRecordingReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    0,
    boundReceiver,
    MainActivity::class.java,
    "stopSelectedRecording",
    "stopSelectedRecording()V",
    0,
),
    Function0<Any?> {
    /**
     * The receiver must be a MainActivity, or the cast fails.
     */
    override fun invoke() {
        (receiver as MainActivity).stopSelectedRecording()
    }
}
