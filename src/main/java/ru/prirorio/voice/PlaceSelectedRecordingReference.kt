package ru.prirorio.voice

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Bound reference to RecorderViewModel.placeSelectedRecording; "Z" in the signature is a primitive
 * boolean, matching Function1<Boolean, Any?>.
 */
private class PlaceSelectedRecordingReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RecorderViewModel::class.java,
    "placeSelectedRecording",
    "placeSelectedRecording(Z)V",
    0,
),
    Function1<Boolean, Any?> {
    override fun invoke(atEnd: Boolean) {
        (receiver as RecorderViewModel).placeSelectedRecording(atEnd)
    }
}
