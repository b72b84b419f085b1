/*
 * Binds RecorderViewModel.setProcessedPreviewEnabled to a receiver as a function value that takes
 * one Boolean.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetProcessedPreviewEnabledReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "setProcessedPreviewEnabled",
        "setProcessedPreviewEnabled(Z)V",
        0
    ),
    (Boolean) -> Any? {
    /**
     * The flag passes unchanged, and the cast throws if the receiver is not a RecorderViewModel.
     */
    override fun invoke(value: Boolean) {
        (receiver as RecorderViewModel).setProcessedPreviewEnabled(value)
    }
}
