/*
 * Forwards a Float gain for the selected take to setSelectedTakeGain unchanged.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SetSelectedTakeGainReference(private val receiver: RecorderViewModel) : (Float) -> Unit {
    override fun invoke(gain: Float) {
        receiver.setSelectedTakeGain(gain)
    }
}
