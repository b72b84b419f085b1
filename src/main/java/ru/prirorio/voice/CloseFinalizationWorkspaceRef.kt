/*
 * Turns closeFinalizationWorkspace on the view model into a plain no-argument function value.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

private class CloseFinalizationWorkspaceRef(private val target: RecorderViewModel) : () -> Unit { override fun invoke() = target.closeFinalizationWorkspace() }
