/*
 * Passes numerator, denominator and the list of accent flags to setMetronomePattern, with no
 * validation at this level.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SetMetronomePatternReference(private val receiver: RecorderViewModel) : (Int, Int, List<Boolean>) -> Unit {
    override fun invoke(numerator: Int, denominator: Int, accents: List<Boolean>) {
        receiver.setMetronomePattern(numerator, denominator, accents)
    }
}
