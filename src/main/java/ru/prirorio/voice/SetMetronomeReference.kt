package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards the enabled flag and integer setting together in one call.
 */
internal class SetMetronomeReference(private val receiver: RecorderViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(p1: Boolean, p2: Int) {
        receiver.setMetronome(p1, p2)
    }
}
