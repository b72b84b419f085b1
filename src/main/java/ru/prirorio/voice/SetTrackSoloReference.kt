/*
 * Binds RecorderViewModel.setTrackSolo to a receiver as a two-argument function value.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackSoloReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setTrackSolo",
        "setTrackSolo(Ljava/lang/String;Z)V",
        0
    ),
    (String, Boolean) -> Any? {
    /**
     * The track id comes first, then the solo flag, which the signature encodes as Z.
     */
    override fun invoke(trackId: String, solo: Boolean) {
        (receiver as RecorderViewModel).setTrackSolo(trackId, solo)
    }
}
