/*
 * Hands each CaptureChannelMode to the view model's selectCaptureChannelMode, with no conversion
 * or filtering in between.
 */
package ru.prirorio.voice

import ru.prirorio.voice.capture.CaptureChannelMode
import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectCaptureChannelModeReference(private val receiver: RecorderViewModel) : (CaptureChannelMode) -> Unit {
    override fun invoke(mode: CaptureChannelMode) {
        receiver.selectCaptureChannelMode(mode)
    }
}
