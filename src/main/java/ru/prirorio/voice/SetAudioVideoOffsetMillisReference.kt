/*
 * Binds RecorderViewModel.setAudioVideoOffsetMillis to a receiver as a function value that takes a
 * Long.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetAudioVideoOffsetMillisReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "setAudioVideoOffsetMillis",
        "setAudioVideoOffsetMillis(J)V",
        0
    ),
    (Long) -> Any? {
    /**
     * The Long, which the signature encodes as J, passes unchanged to the view model.
     */
    override fun invoke(offsetMillis: Long) {
        (receiver as RecorderViewModel).setAudioVideoOffsetMillis(offsetMillis)
    }
}
