/*
 * Binds RecorderViewModel.setTrackColor to a receiver as a function value that takes a track id
 * and a color.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackColorReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setTrackColor",
        "setTrackColor(Ljava/lang/String;I)V",
        0
    ),
    (String, Int) -> Any? {
    /**
     * The color is an Int, which the signature encodes as I, and it comes after the track id.
     */
    override fun invoke(trackId: String, argb: Int) {
        (receiver as RecorderViewModel).setTrackColor(trackId, argb)
    }
}
