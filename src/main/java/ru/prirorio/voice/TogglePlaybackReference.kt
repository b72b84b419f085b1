/*
 * No-argument function calling togglePlayback on the held view model per invocation.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class TogglePlaybackReference(private val receiver: RecorderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.togglePlayback()
    }
}
