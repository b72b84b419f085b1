/*
 * Exposes openFinalizationWorkspace on the view model as a no-argument function value.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

private class OpenFinalizationWorkspaceRef(private val target: RecorderViewModel) : () -> Unit { override fun invoke() = target.openFinalizationWorkspace() }
