/*
 * Forwards a project id string to selectProject on the held view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectProjectReference(private val receiver: RecorderViewModel) : (String) -> Unit {
    override fun invoke(projectId: String) {
        receiver.selectProject(projectId)
    }
}
