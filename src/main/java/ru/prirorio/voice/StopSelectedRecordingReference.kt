package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MainActivity.stopSelectedRecording; the receiver must be a MainActivity for
 * invoke to succeed.
 * Its owner is MainActivity, not RecorderViewModel, and arity 0 matches the "()V" signature.
 */
internal class StopSelectedRecordingReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        MainActivity::class.java,
        "stopSelectedRecording",
        "stopSelectedRecording()V",
        0
    ),
    () -> Any? {
    /**
     * The receiver must be a MainActivity, or this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as MainActivity).stopSelectedRecording()
    }
}
