/*
 * Passes a nullable audio input device id to selectAudioInput; a null id is forwarded as is.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class SelectAudioInputReference(private val receiver: RecorderViewModel) : (Int?) -> Unit {
    override fun invoke(deviceId: Int?) {
        receiver.selectAudioInput(deviceId)
    }
}
