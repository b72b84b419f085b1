/*
 * Forwards clip id, fade edge, millisecond duration and curve, in that order, to setClipFade; no
 * value is range-checked here.
 */
package ru.prirorio.voice

import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FadeEdge
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetClipFadeReference(private val receiver: RecorderViewModel) : (String, FadeEdge, Long, FadeCurve) -> Unit {
    override fun invoke(clipId: String, edge: FadeEdge, durationMillis: Long, curve: FadeCurve) {
        receiver.setClipFade(clipId, edge, durationMillis, curve)
    }
}
