/*
 * Binds RecorderViewModel.createEmptyTrack to one receiver as a function value that takes a
 * TrackKind.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.ui.RecorderViewModel

internal class CreateEmptyTrackReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        RecorderViewModel::class.java,
        "createEmptyTrack",
        "createEmptyTrack(Lru/prirorio/voice/project/TrackKind;)V",
        0
    ),
    (TrackKind) -> Any? {
    /**
     * The receiver cast throws if the bound object is not a RecorderViewModel.
     */
    override fun invoke(kind: TrackKind) {
        (receiver as RecorderViewModel).createEmptyTrack(kind)
    }
}
