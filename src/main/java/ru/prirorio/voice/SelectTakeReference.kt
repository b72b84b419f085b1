/*
 * Binds RecorderViewModel.selectTake to a receiver as a function value that takes one String.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectTakeReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "selectTake",
        "selectTake(Ljava/lang/String;)V",
        0
    ),
    (String) -> Any? {
    /**
     * The value passes unchanged to the bound view model.
     */
    override fun invoke(value: String) {
        (receiver as RecorderViewModel).selectTake(value)
    }
}
