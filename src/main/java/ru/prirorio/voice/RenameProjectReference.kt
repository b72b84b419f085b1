/*
 * Forwards a project id, then the new name, to renameProject; the two strings must not be swapped.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class RenameProjectReference(private val receiver: RecorderViewModel) : (String, String) -> Unit {
    override fun invoke(projectId: String, name: String) {
        receiver.renameProject(projectId, name)
    }
}
