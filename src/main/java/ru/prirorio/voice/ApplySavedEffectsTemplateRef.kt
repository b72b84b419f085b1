package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards the template id to applySavedEffectsTemplate without checking or trimming it.
 */
private class ApplySavedEffectsTemplateRef(private val target: RecorderViewModel) : (String) -> Unit { override fun invoke(presetId: String) = target.applySavedEffectsTemplate(presetId) }
