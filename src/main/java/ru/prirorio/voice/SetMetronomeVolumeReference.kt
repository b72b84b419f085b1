/*
 * Forwards an integer metronome volume to setMetronomeVolume; no clamping happens here.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SetMetronomeVolumeReference(private val receiver: RecorderViewModel) : (Int) -> Unit {
    override fun invoke(volume: Int) {
        receiver.setMetronomeVolume(volume)
    }
}
