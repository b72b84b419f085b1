/*
 * Binds RecorderViewModel.setOverdubCorrectionMillis to a receiver as a function value that takes
 * an Int.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetOverdubCorrectionMillisReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "setOverdubCorrectionMillis",
        "setOverdubCorrectionMillis(I)V",
        0
    ),
    (Int) -> Any? {
    /**
     * The correction is an Int, which the signature encodes as I, and it passes unchanged.
     */
    override fun invoke(correctionMillis: Int) {
        (receiver as RecorderViewModel).setOverdubCorrectionMillis(correctionMillis)
    }
}
