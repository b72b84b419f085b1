/*
 * Binds RecorderViewModel.setTrackMuted to a receiver as a two-argument function value.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackMutedReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setTrackMuted",
        "setTrackMuted(Ljava/lang/String;Z)V",
        0
    ),
    (String, Boolean) -> Any? {
    /**
     * The track id comes first, then the muted flag, which the signature encodes as Z.
     */
    override fun invoke(trackId: String, muted: Boolean) {
        (receiver as RecorderViewModel).setTrackMuted(trackId, muted)
    }
}
