/*
 * Binds RecorderViewModel.selectTrackForProcessing to a receiver as a one-argument function value.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectTrackForProcessingReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "selectTrackForProcessing",
        "selectTrackForProcessing(Ljava/lang/String;)Z",
        0
    ),
    (String) -> Any? {
    /**
     * Returns the view model's Boolean result unchanged; the trailing Z in the signature encodes
     * that result.
     */
    override fun invoke(value: String): Boolean {
        return (receiver as RecorderViewModel).selectTrackForProcessing(value)
    }
}
