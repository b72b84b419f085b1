/*
 * Forwards a single clip id to unlinkClip on the held view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class UnlinkClipReference(private val receiver: RecorderViewModel) : (String) -> Unit {
    override fun invoke(clipId: String) {
        receiver.unlinkClip(clipId)
    }
}
