package ru.prirorio.voice

import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FadeEdge
import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards clip id, fade edge, length and curve in order; no range checks happen here.
 */
internal class SetClipFadeReference(private val receiver: RecorderViewModel) : (String, FadeEdge, Long, FadeCurve) -> Unit {
    override fun invoke(p1: String, p2: FadeEdge, p3: Long, p4: FadeCurve) {
        receiver.setClipFade(p1, p2, p3, p4)
    }
}
