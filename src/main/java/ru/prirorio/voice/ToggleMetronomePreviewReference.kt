/*
 * No-argument function that calls toggleMetronomePreview on the view model each time it runs.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class ToggleMetronomePreviewReference(private val receiver: RecorderViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleMetronomePreview()
    }
}
