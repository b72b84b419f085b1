package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards the template id to deleteEffectsTemplate; no confirmation happens at this level.
 */
private class DeleteEffectsTemplateRef(private val target: RecorderViewModel) : (String) -> Unit { override fun invoke(presetId: String) = target.deleteEffectsTemplate(presetId) }
