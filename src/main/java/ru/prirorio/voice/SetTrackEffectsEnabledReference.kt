/*
 * Binds RecorderViewModel.setTrackEffectsEnabled to a receiver as a two-argument function value.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackEffectsEnabledReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setTrackEffectsEnabled",
        "setTrackEffectsEnabled(Ljava/lang/String;Z)V",
        0
    ),
    (String, Boolean) -> Any? {
    /**
     * The track id comes first, then the enabled flag, which the signature encodes as Z; both pass
     * unchanged.
     */
    override fun invoke(trackId: String, enabled: Boolean) {
        (receiver as RecorderViewModel).setTrackEffectsEnabled(trackId, enabled)
    }
}
