/*
 * Binds RecorderViewModel.deleteTrack to a receiver as a two-argument function value.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class DeleteTrackReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "deleteTrack",
        "deleteTrack(Ljava/lang/String;Z)V",
        0
    ),
    (String, Boolean) -> Any? {
    /**
     * The track id comes first, then the deleteFiles flag, which the signature encodes as Z.
     */
    override fun invoke(trackId: String, deleteFiles: Boolean) {
        (receiver as RecorderViewModel).deleteTrack(trackId, deleteFiles)
    }
}
