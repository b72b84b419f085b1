/*
 * Binds RecorderViewModel.duplicateClip to a receiver as a function value that takes one clip id.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class DuplicateClipReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "duplicateClip",
        "duplicateClip(Ljava/lang/String;)V",
        0
    ),
    (String) -> Any? {
    /**
     * The clip id passes unchanged to the bound view model.
     */
    override fun invoke(clipId: String) {
        (receiver as RecorderViewModel).duplicateClip(clipId)
    }
}
