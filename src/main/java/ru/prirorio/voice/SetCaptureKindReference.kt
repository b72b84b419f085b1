/*
 * Wraps RecorderViewModel.setCaptureKind as a one-argument function on a bound receiver that takes
 * a CaptureKind value.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.CaptureKind
import ru.prirorio.voice.ui.RecorderViewModel

private class SetCaptureKindReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RecorderViewModel::class.java,
    "setCaptureKind",
    "setCaptureKind(Lru/prirorio/voice/ui/CaptureKind;)V",
    0,
),
    Function1<CaptureKind, Any?> {
    override fun invoke(kind: CaptureKind) {
        (receiver as RecorderViewModel).setCaptureKind(kind)
    }
}
