/*
 * Binds RecorderViewModel.setTrackPan to a receiver as a function value that takes a track id and
 * a Float.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackPanReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setTrackPan",
        "setTrackPan(Ljava/lang/String;F)V",
        0
    ),
    (String, Float) -> Any? {
    /**
     * The Float, which the signature encodes as F, passes unchanged after the track id.
     */
    override fun invoke(trackId: String, pan: Float) {
        (receiver as RecorderViewModel).setTrackPan(trackId, pan)
    }
}
