package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Arity 2 matches the clip id and the Boolean deleteFiles flag, which is encoded as "Z" in the
 * signature.
 */
internal class DeleteClipReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "deleteClip",
        "deleteClip(Ljava/lang/String;Z)V",
        0
    ),
    (String, Boolean) -> Any? {
    /**
     * deleteFiles passes through unchanged, so the caller decides whether files are removed.
     */
    override fun invoke(clipId: String, deleteFiles: Boolean) {
        (receiver as RecorderViewModel).deleteClip(clipId, deleteFiles)
    }
}
