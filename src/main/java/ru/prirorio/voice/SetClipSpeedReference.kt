package ru.prirorio.voice

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.prirorio.voice.ui.RecorderViewModel

/**
 * In the signature, "F" is the Float speed that follows the clip id, giving an arity of 2.
 */
internal class SetClipSpeedReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        RecorderViewModel::class.java,
        "setClipSpeed",
        "setClipSpeed(Ljava/lang/String;F)V",
        0
    ),
    (String, Float) -> Any? {
    /**
     * The speed value is forwarded without any range check here.
     */
    override fun invoke(clipId: String, speed: Float) {
        (receiver as RecorderViewModel).setClipSpeed(clipId, speed)
    }
}
