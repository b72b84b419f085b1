/*
 * Binds RecorderViewModel.setTrackGain to a receiver as a function value that takes a track id and
 * a Float.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackGainReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setTrackGain",
        "setTrackGain(Ljava/lang/String;F)V",
        0
    ),
    (String, Float) -> Any? {
    /**
     * The Float, which the signature encodes as F, passes unchanged after the track id.
     */
    override fun invoke(trackId: String, gainDb: Float) {
        (receiver as RecorderViewModel).setTrackGain(trackId, gainDb)
    }
}
