package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards two integers and the step flags; list size is not checked here.
 */
internal class SetMetronomePatternReference(private val receiver: RecorderViewModel) : (Int, Int, List<Boolean>) -> Unit {
    override fun invoke(p1: Int, p2: Int, p3: List<Boolean>) {
        receiver.setMetronomePattern(p1, p2, p3)
    }
}
