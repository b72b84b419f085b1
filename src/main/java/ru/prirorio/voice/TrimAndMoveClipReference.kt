/*
 * Binds RecorderViewModel.trimAndMoveClip to a receiver as a four-argument function value: a clip
 * id and three Longs.
 */
package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

internal class TrimAndMoveClipReference(receiver: Any) :
    FunctionReferenceImpl(
        4,
        receiver,
        RecorderViewModel::class.java,
        "trimAndMoveClip",
        "trimAndMoveClip(Ljava/lang/String;JJJ)V",
        0
    ),
    (String, Long, Long, Long) -> Any? {
    /**
     * The three Longs, which the signature encodes as JJJ, are trim start, trim end and start, in
     * that order, and all pass unchanged.
     */
    override fun invoke(clipId: String, trimStartMillis: Long, trimEndMillis: Long, startMillis: Long) {
        (receiver as RecorderViewModel).trimAndMoveClip(clipId, trimStartMillis, trimEndMillis, startMillis)
    }
}
