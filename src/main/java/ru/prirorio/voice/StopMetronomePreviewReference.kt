/*
 * No-argument function that calls stopMetronomePreview on the held view model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class StopMetronomePreviewReference(private val receiver: RecorderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.stopMetronomePreview()
    }
}
