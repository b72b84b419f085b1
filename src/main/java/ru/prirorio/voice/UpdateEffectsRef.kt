/*
 * Passes the whole EffectSettings object to updateEffects on the view model as a function value.
 */
package ru.prirorio.voice

import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.ui.RecorderViewModel

private class UpdateEffectsRef(private val target: RecorderViewModel) : (EffectSettings) -> Unit { override fun invoke(settings: EffectSettings) = target.updateEffects(settings) }
