package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Argument order matters: the first string is the template id, the second the new name.
 */
private class RenameEffectsTemplateRef(private val target: RecorderViewModel) : (String, String) -> Unit { override fun invoke(presetId: String, name: String) = target.renameEffectsTemplate(presetId, name) }
