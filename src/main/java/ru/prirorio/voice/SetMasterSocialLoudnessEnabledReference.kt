/*
 * Binds RecorderViewModel.setMasterSocialLoudnessEnabled to a receiver as a function value that
 * takes one Boolean.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetMasterSocialLoudnessEnabledReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "setMasterSocialLoudnessEnabled",
        "setMasterSocialLoudnessEnabled(Z)V",
        0
    ),
    (Boolean) -> Any? {
    /**
     * The flag, which the signature encodes as Z, passes unchanged to the view model.
     */
    override fun invoke(value: Boolean) {
        (receiver as RecorderViewModel).setMasterSocialLoudnessEnabled(value)
    }
}
