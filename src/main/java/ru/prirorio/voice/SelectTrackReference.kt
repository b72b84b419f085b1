/*
 * Binds RecorderViewModel.selectTrack to a receiver as a function value that takes one String.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectTrackReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "selectTrack",
        "selectTrack(Ljava/lang/String;)V",
        0
    ),
    (String) -> Any? {
    /**
     * The value passes unchanged, and the call returns nothing.
     */
    override fun invoke(value: String) {
        (receiver as RecorderViewModel).selectTrack(value)
    }
}
