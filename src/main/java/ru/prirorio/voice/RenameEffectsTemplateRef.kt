package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Argument order matters: the first string is the old name, the second the new.
 */
private class RenameEffectsTemplateRef(private val target: RecorderViewModel) : (String, String) -> Unit { override fun invoke(oldName: String, newName: String) = target.renameEffectsTemplate(oldName, newName) }
