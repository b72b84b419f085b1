package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

/**
 * Forwards both strings in the order they were received.
 */
internal class RenameProjectReference(private val receiver: RecorderViewModel) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        receiver.renameProject(p1, p2)
    }
}
