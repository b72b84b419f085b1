/*
 * No-argument function that calls stopTimelinePlayback on the held view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class StopTimelinePlaybackReference(private val receiver: RecorderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.stopTimelinePlayback()
    }
}
