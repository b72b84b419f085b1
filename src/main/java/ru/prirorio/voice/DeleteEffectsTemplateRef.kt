package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards the template name to deleteEffectsTemplate; no confirmation happens at this level.
 */
private class DeleteEffectsTemplateRef(private val target: RecorderViewModel) : (String) -> Unit { override fun invoke(name: String) = target.deleteEffectsTemplate(name) }
