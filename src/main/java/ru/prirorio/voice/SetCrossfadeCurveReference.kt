/*
 * Forwards two clip ids and a curve to setCrossfadeCurve, keeping the first and second clip in the
 * order given.
 */
package ru.prirorio.voice

import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.ui.RecorderViewModel

internal class SetCrossfadeCurveReference(private val receiver: RecorderViewModel) : (String, String, FadeCurve) -> Unit {
    override fun invoke(firstClipId: String, secondClipId: String, curve: FadeCurve) {
        receiver.setCrossfadeCurve(firstClipId, secondClipId, curve)
    }
}
