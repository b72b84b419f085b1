package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards the template name to applySavedEffectsTemplate without checking or trimming it.
 */
private class ApplySavedEffectsTemplateRef(private val target: RecorderViewModel) : (String) -> Unit { override fun invoke(name: String) = target.applySavedEffectsTemplate(name) }
