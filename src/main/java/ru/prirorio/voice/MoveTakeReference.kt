package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Arity 2 covers the clip id and start time; "J" in the signature is the Long milliseconds.
 */
internal class MoveTakeReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "moveTake",
        "moveTake(Ljava/lang/String;J)V",
        0
    ),
    (String, Long) -> Any? {
    /**
     * Arguments pass through unchanged, so the clip id comes first and the milliseconds second.
     */
    override fun invoke(clipId: String, startMillis: Long) {
        (receiver as RecorderViewModel).moveTake(clipId, startMillis)
    }
}
