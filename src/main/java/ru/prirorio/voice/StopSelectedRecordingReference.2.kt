package ru.prirorio.voice

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MainActivity.stopSelectedRecording; the receiver must be a MainActivity for
 * invoke to succeed.
 */
private class StopSelectedRecordingReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    0,
    boundReceiver,
    MainActivity::class.java,
    "stopSelectedRecording",
    "stopSelectedRecording()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).stopSelectedRecording()
    }
}
