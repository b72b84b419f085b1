/*
 * Binds MainActivity.pauseSelectedRecording to a receiver as a no-argument function value, which
 * matches arity 0 and the "()V" signature.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PauseSelectedRecordingReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        MainActivity::class.java,
        "pauseSelectedRecording",
        "pauseSelectedRecording()V",
        0
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as MainActivity).pauseSelectedRecording()
    }
}
