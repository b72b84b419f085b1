package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Arity 3 matches two String parameters and one Long; their order in the signature must match
 * moveClipToTrack.
 */
internal class MoveClipToTrackReference(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        RecorderViewModel::class.java,
        "moveClipToTrack",
        "moveClipToTrack(Ljava/lang/String;Ljava/lang/String;J)V",
        0
    ),
    (String, String, Long) -> Any? {
    /**
     * The argument order is clip id, target track id, then start milliseconds, and both ids are
     * Strings.
     */
    override fun invoke(clipId: String, targetTrackId: String, startMillis: Long) {
        (receiver as RecorderViewModel).moveClipToTrack(clipId, targetTrackId, startMillis)
    }
}
