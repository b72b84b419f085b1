/*
 * Passes the template name unchanged to saveCurrentEffectsAsTemplate on the view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

private class SaveCurrentEffectsAsTemplateRef(private val target: RecorderViewModel) : (String) -> Unit { override fun invoke(name: String) = target.saveCurrentEffectsAsTemplate(name) }
