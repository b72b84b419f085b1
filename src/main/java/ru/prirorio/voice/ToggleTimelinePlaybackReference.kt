/*
 * No-argument function calling toggleTimelinePlayback, which differs from togglePlayback, on the
 * held view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class ToggleTimelinePlaybackReference(private val receiver: RecorderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleTimelinePlayback()
    }
}
