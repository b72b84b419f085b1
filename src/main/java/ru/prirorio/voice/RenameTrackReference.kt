/*
 * Binds RecorderViewModel.renameTrack to a receiver as a two-argument function value.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class RenameTrackReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "renameTrack",
        "renameTrack(Ljava/lang/String;Ljava/lang/String;)V",
        0
    ),
    (String, String) -> Any? {
    /**
     * Both arguments are Strings, so their order matters: the track id comes first and the new
     * name second.
     */
    override fun invoke(trackId: String, name: String) {
        (receiver as RecorderViewModel).renameTrack(trackId, name)
    }
}
