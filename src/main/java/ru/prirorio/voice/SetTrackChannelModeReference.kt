/*
 * Binds RecorderViewModel.setTrackChannelMode to a receiver as a function value that takes only a
 * TrackChannelMode, so no track id is passed.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetTrackChannelModeReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "setTrackChannelMode",
        "setTrackChannelMode(Lru/prirorio/voice/project/TrackChannelMode;)V",
        0
    ),
    (TrackChannelMode) -> Any? {
    /**
     * The mode passes unchanged to the bound view model.
     */
    override fun invoke(value: TrackChannelMode) {
        (receiver as RecorderViewModel).setTrackChannelMode(value)
    }
}
