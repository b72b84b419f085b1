/*
 * Forwards an enabled flag and a bpm value together to setMetronome in one call.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SetMetronomeReference(private val receiver: RecorderViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(enabled: Boolean, bpm: Int) {
        receiver.setMetronome(enabled, bpm)
    }
}
